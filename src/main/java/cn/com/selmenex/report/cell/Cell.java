package cn.com.selmenex.report.cell;

import cn.com.selmenex.util.ShortMap;

import java.io.Serializable;

/**
 * One cell of a CellSet: property values and property expressions, each kept in a ShortMap keyed
 * by property id. Either map may be null until something is stored in it.
 */
public class Cell implements Cloneable, Serializable
{
    private ShortMap values = null;
    private ShortMap expressions = null;

    public Cell()
    {
    }

    public ShortMap getValuesMap()
    {
        return values;
    }

    public void setValuesMap(ShortMap map)
    {
        values = map;
    }

    public ShortMap getExpressionsMap()
    {
        return expressions;
    }

    public void setExpressionsMap(ShortMap map)
    {
        expressions = map;
    }

    /**
     * @return the stored value, or null when the map is missing or has no such key
     */
    public Object getValue(short propertyId)
    {
        return values == null ? null : values.get(propertyId);
    }

    /**
     * Stores a value; null removes it.
     *
     * @return the old value
     */
    public Object setValue(short propertyId, Object value)
    {
        if (values == null)
        {
            if (value == null)
            {
                return null;
            }
            values = new ShortMap(15);
        }
        return values.put(propertyId, value);
    }

    public String getExpression(short propertyId)
    {
        return expressions == null ? null : (String) expressions.get(propertyId);
    }

    /**
     * Stores an expression; null removes it.
     *
     * @return the old expression
     */
    public String setExpression(short propertyId, String exp)
    {
        if (expressions == null)
        {
            if (exp == null)
            {
                return null;
            }
            expressions = new ShortMap(15);
        }
        return (String) expressions.put(propertyId, exp);
    }

    /**
     * Copies both maps, so later writes to the copy leave this cell alone. The stored value
     * objects themselves are shared.
     */
    public Object clone()
    {
        try
        {
            Cell c = (Cell) super.clone();
            if (values != null)
            {
                c.values = (ShortMap) values.clone();
            }
            if (expressions != null)
            {
                c.expressions = (ShortMap) expressions.clone();
            }
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }
}
