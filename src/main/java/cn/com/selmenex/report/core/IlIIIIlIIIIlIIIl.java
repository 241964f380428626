package cn.com.selmenex.report.core;

/**
 * Thrown when a cell needs the value of a cell that is not calculated yet. CellExt1 catches it
 * and puts the waiting cell back on its queue, so it is not a ReportError.
 */
public class IlIIIIlIIIIlIIIl extends RuntimeException {

    private CellExt cell;

    public IlIIIIlIIIIlIIIl(CellExt cell) {
        this.cell = cell;
    }

    /**
     * The cell that is not calculated yet.
     */
    public CellExt getCell() {
        return cell;
    }

    /**
     * Thrown once per forward reference, so no stack trace is filled in.
     */
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
