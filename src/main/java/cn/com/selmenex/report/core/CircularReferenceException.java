package cn.com.selmenex.report.core;

/**
 * Thrown by CellExt.testValue while a cell is not calculated yet. A real cycle is reported as
 * CircularRefineException instead.
 */
public class CircularReferenceException extends IlIIIIlIIIIlIIIl {

    public CircularReferenceException(CellExt cell) {
        super(cell);
    }
}
