package cn.com.selmenex.report.core;

/**
 * Thrown when a cell needs the value of a cell that is not calculated yet. CellExt1 catches it
 * and puts the waiting cell back on its queue, so it is not a ReportError. It is a
 * CellValueException carrying that cell.
 */
public class IlIIIIlIIIIlIIIl extends CellValueException {

    public IlIIIIlIIIIlIIIl(CellExt cell) {
        super(cell);
    }
}
