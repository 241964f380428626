/*
 * Expression unit that evaluates to the value of the cell that cs currently marks as current, or
 * null when there is none. getExp gives that cell's id, or an empty string when there is no
 * current cell.
 */
package cn.com.selmenex.report.core;

public class CSCurrent extends Unit
{
    protected CellExt1 cs;

    public CSCurrent(CellExt1 cs)
    {
        this.cs = cs;
    }

    public Object calculate()
    {
        CellExt cell = cs.getCurrent();
        if (cell == null)
        {
            return null;
        }
        return cell.getValue(false);
    }

    protected boolean canOptimized()
    {
        return false;
    }

    public String getExp()
    {
        CellExt cell = cs.getCurrent();
        if (cell == null)
        {
            return "";
        }
        else
        {
            return cell.getId();
        }
    }

    protected boolean isExtended()
    {
        return false;
    }

}
