package cn.com.selmenex.report.cell;

/**
 * A cell address in "B12" form: column letters (A = 1, Z = 26, AA = 27) followed by the row.
 */
public class Position
{
    private int row;
    private int col;

    /**
     * @param address letters then digits, in either case, e.g. "B12" or "aa3"
     */
    public Position(String address)
    {
        int pos = 0;
        int n = address.length();
        while (pos < n && Character.isLetter(address.charAt(pos)))
        {
            col = col * 26 + (Character.toUpperCase(address.charAt(pos)) - 'A') + 1;
            pos++;
        }
        row = Integer.parseInt(address.substring(pos).trim());
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return col;
    }

    public void addRow(int n)
    {
        row += n;
    }

    public void addColumn(int n)
    {
        col += n;
    }

    public void addCol(int n)
    {
        addColumn(n);
    }

    /**
     * @return the address in upper case, e.g. "B12"
     */
    public String toExcelNotation()
    {
        return toExcelNotation(row, col).toUpperCase();
    }

    /**
     * Lower-case id of a cell, the same scheme as CellExt1's id table: (3, 2) gives "b3".
     */
    public static String toExcelNotation(int row, int col)
    {
        StringBuffer sb = new StringBuffer();
        if (col <= 26)
        {
            sb.append((char) ('a' + col - 1));
        }
        else
        {
            for (int c = col; c > 0; c = (c - 1) / 26)
            {
                sb.insert(0, (char) ('a' + (c - 1) % 26));
            }
        }
        return sb.append(row).toString();
    }
}
