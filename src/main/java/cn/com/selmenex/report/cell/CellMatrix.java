package cn.com.selmenex.report.cell;

import java.io.Serializable;

/**
 * Grid of rows x cols slots, each holding a Cell or null.
 */
public class CellMatrix implements Serializable
{
    private Object[][] data;
    private int rows;
    private int cols;

    public CellMatrix(int rows, int cols)
    {
        this.rows = rows;
        this.cols = cols;
        data = new Object[rows][cols];
    }

    public Object get(int row, int col)
    {
        return data[row][col];
    }

    public void set(int row, int col, Object value)
    {
        data[row][col] = value;
    }

    public int getRow()
    {
        return rows;
    }

    public int getColumn()
    {
        return cols;
    }

    /**
     * Resizes the grid; cells inside both the old and the new size are kept.
     */
    public void setSize(int newRows, int newCols)
    {
        Object[][] d = new Object[newRows][newCols];
        int r = Math.min(rows, newRows);
        int c = Math.min(cols, newCols);
        for (int i = 0; i < r; i++)
        {
            System.arraycopy(data[i], 0, d[i], 0, c);
        }
        data = d;
        rows = newRows;
        cols = newCols;
    }

    /**
     * Inserts an empty row before row; the old row and those below move down by one.
     */
    public void insertRow(int row)
    {
        Object[][] d = new Object[rows + 1][];
        System.arraycopy(data, 0, d, 0, row);
        d[row] = new Object[cols];
        System.arraycopy(data, row, d, row + 1, rows - row);
        data = d;
        rows++;
    }

    /**
     * Inserts an empty column before col; the old column and those right of it move right by one.
     */
    public void insertColumn(int col)
    {
        for (int i = 0; i < rows; i++)
        {
            Object[] r = new Object[cols + 1];
            System.arraycopy(data[i], 0, r, 0, col);
            System.arraycopy(data[i], col, r, col + 1, cols - col);
            data[i] = r;
        }
        cols++;
    }
}
