/*
 * Variable that refers to a source cell of an expanded cell set and resolves to the concrete
 * extended cells of that source lying under a left head and a top head. calculate reads the cell
 * set's current cell, or the saved current one when useSaved is set, derives both heads from it,
 * and returns this. getCell, getCells(List), getValue and getRegion then search from those heads,
 * so calculate or the head setters must run first. The search walks each head's sub-cells and
 * their extended instances. It recurses through intermediate heads when a given head sits more
 * than one level above the source.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * variable of cell set
 */
public class CSVar
        extends Unit implements Variable
{
    /**
     * Template cell that this variable resolves. It is null when the name constructor is used, and
     * calculate then returns null.
     */
    private CellExt source;
    private CellExt1 cellSet;
    private String name;
    private CellExt leftHead;
    private CellExt topHead;
    //为true时以保存的当前格为基准
    private boolean useSaved;

    /**
     * Starts with explicit heads; a later calculate call replaces them with heads taken from the
     * current cell.
     */
    public CSVar(CellExt ce, CellExt leftHead_, CellExt topHead_)
    {
        source = ce;
        leftHead = leftHead_;
        topHead = topHead_;
    }

    /**
     * Leaves source null, so calculate and getExp both return null for a variable built this way.
     */
    public CSVar(CellExt1 cs, String name_)
    {
        cellSet = cs;
        name = name_;
    }

    public CSVar(CellExt ce)
    {
        this(ce,false);
    }

    public CSVar(CellExt ce, boolean useSaved_)
    {
        source = ce;
        useSaved = useSaved_;
    }

    /**
     * Returns the first extended instance of source under both heads, or null; both heads must be
     * non-null. Cases 3 and 4 fix one head and scan the other: for each sub-cell of leftHead built
     * from source, its extended instances are checked against topHead. Cases 5 and 6 step one
     * level down the indirect head. They recurse with each extended instance as the new head until
     * case 3 or 4 applies.
     */
    private CellExt findCell(CellExt leftHead, CellExt topHead)
    {
        if (leftHead.getSource() == source)
        {
            return leftHead; //1: leftHead itself comes from source
        }
        if (topHead.getSource() == source)
        {
            return topHead; //2: topHead itself comes from source
        }
        CellExt cs;
        if (leftHead.getSource().isDirectLeftHeadOf(source))
        {
            //3: leftHead is the direct left head of source
            int size = leftHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = leftHead.getSubCell(i);
                if (cs.getSource() == source)
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        CellExt csx = cs.getExtCell(j);
                        if (topHead.isTopHeadOf(csx))
                        {
                            return csx;
                        }
                    }
                }
            }
            return null;
        }
        else if (topHead.getSource().isDirectTopHeadOf(source))
        {
            //4: topHead is the direct top head of source
            int size = topHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = topHead.getSubCell(i);
                if (cs.getSource() == source)
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        CellExt csx = cs.getExtCell(j);
                        if (leftHead.isLeftHeadOf(csx))
                        {
                            return csx;
                        }
                    }
                }
            }
            return null;
        }
        else if (leftHead.getSource().isLeftHeadOf(source) &&
                 leftHead.getSource() != source.getLeftHead())
        {
            //5: leftHead is an indirect left head of source
            int size = leftHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = leftHead.getSubCell(i);
                if (cs.getSource().isLeftHeadOf(source))
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        CellExt csx = findCell(cs.getExtCell(j), topHead);
                        if (csx != null)
                        {
                            return csx;
                        }
                    }
                }
            }
            return null;
        }
        else if (topHead.getSource().isTopHeadOf(source) &&
                 topHead.getSource() != source.getTopHead())
        {
            //6: topHead is an indirect top head of source
            int size = topHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = topHead.getSubCell(i);
                if (cs.getSource().isTopHeadOf(source))
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        CellExt csx = findCell(leftHead, cs.getExtCell(j));
                        if (csx != null)
                        {
                            return csx;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Refreshes cellSet from source on every call, overriding any set by a constructor. It then
     * takes the current cell's left and top heads at the common-head levels that source shares
     * with the current cell's source. Returning this lets callers cast the result to CSVar, as
     * getExp does. A null result means there is no source or no current cell.
     */
    public Object calculate()
    {
        CellExt current;
        Object var = null;

        if (source == null)
        {
            return null;
        }
        cellSet = source.getCellSet();
        if(useSaved)
            current = cellSet.getSavedCurrent();
        else
            current = cellSet.getCurrent();
        if (current == null)
        {
            return null;
        }

        leftHead = current.getLeftHead(
                source.getCommonLeftHead(current.getSource()));
        topHead = current.getTopHead(
                source.getCommonTopHead(current.getSource()));
        var = this;
        return var;
    }

    protected boolean canOptimized()
    {
        return false;
    }

    public CellExt getCell()
    {
        return findCell(leftHead, topHead);
    }

    /**
     * Collects every matching instance rather than the first, appending to vct so that recursive
     * calls fill one list; a null vct gets a new list. In cases 5 and 6, only the first sub-cell
     * whose source heads source is expanded before the method returns.
     */
    public List getCells(CellExt leftHead, CellExt topHead, List vct)
    {
        if(vct == null)
            vct = new ArrayList();

        CellExt cs;
        if (leftHead.getSource() == source)
        {
            vct.add(leftHead); //1: leftHead itself comes from source
        }
        else if (topHead.getSource() == source)
        {
            vct.add(topHead); //2: topHead itself comes from source
        }
        else if (leftHead.getSource().isDirectLeftHeadOf(source))
        {
            //3: leftHead is the direct left head of source
            int size = leftHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = leftHead.getSubCell(i);
                if (cs.getSource() == source)
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        CellExt csx = cs.getExtCell(j);
                        if (topHead.isTopHeadOf(csx))
                        {
                            vct.add(csx);
                        }
                    }
                }
            }
        }
        else if (topHead.getSource().isDirectTopHeadOf(source))
        {
            //4: topHead is the direct top head of source
            int size = topHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = topHead.getSubCell(i);
                if (cs.getSource() == source)
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        CellExt csx = cs.getExtCell(j);
                        if (leftHead.isLeftHeadOf(csx))
                        {
                            vct.add(csx);
                        }
                    }
                }
            }
        }
        else if (leftHead.getSource().isLeftHeadOf(source) &&
                 leftHead.getSource() != source.getLeftHead())
        {
            //5: leftHead is an indirect left head of source
            int size = leftHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = leftHead.getSubCell(i);
                if (cs.getSource().isLeftHeadOf(source))
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        getCells(cs.getExtCell(j), topHead,vct);
                    }
                    return vct;
                }
            }
        }
        else if (topHead.getSource().isTopHeadOf(source) &&
                 topHead.getSource() != source.getTopHead())
        {
            //6: topHead is an indirect top head of source
            int size = topHead.getSubSize();
            for (int i = 0; i < size; i++)
            {
                cs = topHead.getSubCell(i);
                if (cs.getSource().isTopHeadOf(source))
                {
                    int len = cs.extCellSize();
                    for (int j = 0; j < len; j++)
                    {
                        getCells(leftHead, cs.getExtCell(j),vct);
                    }
                    return vct;
                }
            }
        }
        return vct;
    }

    /**
     * Searches from the heads captured by calculate or set through setLeftHead and setTopHead.
     */
    public List getCells(List vct)
    {
        return getCells(leftHead, topHead,vct);
    }

    /**
     * Runs calculate itself, so it needs no prior call, then formats the located cell through
     * ConvertTool.
     */
    public String getExp()
    {
        CSVar v = (CSVar) calculate();
        if (v == null)
        {
            return null;
        }
        return ConvertTool.getExp(v.getCell());
    }

    public CellExt getLeftHead()
    {
        return leftHead;
    }

    /**
     * Spans from the located cell's start row and column to its end row and column. The result is
     * null when no instance matches the heads.
     */
    public Region getRegion()
    {
        CellExt c = getCell();
        if (c == null)
        {
            return null;
        }
        return new Region(c.getRow(), c.getCol(), c.getEndRow(),
                          c.getEndCol());
    }

    public CellExt getSource()
    {
        return source;
    }

    public CellExt getTopHead()
    {
        return topHead;
    }

    /**
     * Returns null when no instance matches; otherwise the flag f is passed through to the found
     * cell's getValue.
     */
    public Object getValue(boolean f)
    {
        Object var = null;
        CellExt ce = getCell();
        if (ce == null)
        {
            return null;
        }
        ce.testValue();
        var = ce.getValue(f);
        return var;
    }

    protected boolean isExtended()
    {
        return false;
    }

    /**
     * Setting heads directly lets getCell and getCells search from chosen heads without calling
     * calculate.
     */
    public void setLeftHead(CellExt ce)
    {
        leftHead = ce;
    }

    public void setTopHead(CellExt ce)
    {
        topHead = ce;
    }
}
