package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Field;
import cn.com.selmenex.report.cell.Operator;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

class ReportPageSplitter extends lllIllIlIIllIlIl
{
  private int lastCopiedRow = 0;

  private int lastCopiedCol = 0;

  private int outRow;

  private int outCol;

  private int usedHeight;

  private int usedWidth;

  private Field titleField;

  private Field topHeaderField;

  private Field footerField;

  private Field dataField;

  private Field pageHeaderField;

  private Field pageFooterField;

  private Operator pageOperator;

  private Parser pageParser;

  private int lastDataRow;

  private boolean strictColumnFit = true;

  boolean cacheDisabled = false;

  private ArrayList deferredMerges = new ArrayList();

  public ReportPageSplitter(CellSet paramCellSet, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    super(paramCellSet, paramInt1, paramInt2, paramBoolean);
  }

  void split()
    throws Exception
  {
    Object localObject = this.inCellSet.getPropertyValue(0, 0, (short) 218);
    // Caching is on only when not disabled and property 218 is true; a missing value counts as
    // false.
    this.needCache = ((!this.cacheDisabled) && (localObject != null) && (((Boolean)localObject).booleanValue()));

    this.titleField = this.parser.getTitleField();
    this.topHeaderField = this.parser.getTopHeader();
    this.footerField = this.parser.getFooterField();
    this.dataField = this.parser.getDataField();
    this.pageHeaderField = this.parser.getPageHeader();
    this.pageFooterField = this.parser.getPageFooter();

    // 999999999 stands for an unlimited page size
    if ((this.pageWidth == 999999999) && (this.pageHeight == 999999999) && (this.columns == 1))
    {
      fillRowsOutsideData(this.inCellSet);
      markMergedRegions(this.inCellSet);
      this.pages.add(this.inCellSet);
      return;
    }
    // With only the height unlimited and one column, the source is cut by width alone.
    if ((this.pageHeight == 999999999) && (this.columns == 1))
    {
      this.pageParser = new Parser(this.inCellSet);
      this.pageOperator = new Operator(this.inCellSet);
      this.lastCopiedCol = 0;
      layoutColumns(this.inCellSet);
      return;
    }
    this.lastDataRow = this.dataField.getEndRow();

    // Subtracted once because the footer is copied onto every page.
    if (this.footerField != null) {
      this.pageHeight -= this.parser.getFieldScanHeight(this.footerField);
    }
    // i and j mark whether height is reserved for the page header and footer. It is always
    // reserved under CPS_PAPER, and under CPS_ROWS only when property 215 is CHS_ONE.
    int i = 0;
    int j = 0;

    // Property 210 of cell 0,0 must be set, or the unboxing fails.
    int k = ((Integer)this.parser.getPropertyValue(0, 0, (short) 210)).intValue();

    if (this.pageHeaderField != null) {
      if (k == PropertyDefine.CPS_PAPER.intValue())
      {
        i = 1;
      }
      if (k == PropertyDefine.CPS_ROWS.intValue())
      {
        int m = ((Integer)this.parser.getPropertyValue(0, 0, (short) 215)).intValue();
        if (m == PropertyDefine.CHS_ALL.intValue())
          i = 0;
        if (m == PropertyDefine.CHS_ONE.intValue()) {
          i = 1;
        }
      }
    }
    if (this.pageFooterField != null) {
      if (k == PropertyDefine.CPS_PAPER.intValue())
      {
        j = 1;
      }
      if (k == PropertyDefine.CPS_ROWS.intValue())
      {
        int m = ((Integer)this.parser.getPropertyValue(0, 0, (short) 215)).intValue();
        if (m == PropertyDefine.CHS_ALL.intValue())
          j = 0;
        if (m == PropertyDefine.CHS_ONE.intValue())
          j = 1;
      }
    }
    // The height is reserved here because copyPageHeader and copyPageFooter do not add to
    // usedHeight.
    if (i != 0) {
      this.pageHeight -= this.parser.getFieldScanHeight(this.pageHeaderField);
    }
    if (j != 0) {
      this.pageHeight -= this.parser.getFieldScanHeight(this.pageFooterField);
    }
    layoutRows();
  }

  private void addRowToPage(int paramInt)
  {
    this.usedHeight += this.parser.getRowHeight(paramInt);
    this.outRow += 1;
    // lastCopiedRow only grows.
    if (this.lastCopiedRow < paramInt)
      this.lastCopiedRow = paramInt;
  }

  /**
   * paramInt2 is the height already used in the current block. Height is checked first, so a
   * flagged row that does not fit returns "no".
   */
  private String checkRowFit(int paramInt1, int paramInt2)
  {
    if (this.parser.getRowHeight(paramInt1) > this.pageHeight - this.usedHeight - paramInt2)
      return "no";
    Boolean localBoolean = (Boolean)this.inCellSet.getPropertyValue(paramInt1 - 1, 0, (short) 802);
    if ((localBoolean != null) && (localBoolean.booleanValue()))
      return "pageBreak";
    return "yes";
  }

  private void carryHorizontalMerges(int paramInt, CellSet paramCellSet)
  {
    // Row 0 holds column-level properties, so merges are scanned from row 1.
    for (int i = 1; i < this.pageParser.getRowCount(); i++) {
      String str1 = this.pageParser.getMergedExp(i, paramInt);
      String str2 = this.pageParser.getMergedExp(i, paramInt - 1);
      if ((str1.length() > 0) && (str1.equalsIgnoreCase(str2)))
      {
        // A subreport merge cannot be cut across column pages; the whole layout stops instead.
        if (((Integer)this.pageParser.getPropertyValue(i, paramInt, (short) 301)).intValue() == PropertyDefine.CDT_SUBREPORT.intValue())
        {
          throw new RuntimeException("请加大纸张宽度，以使子报表能显示在一页中！");
        }

        int j = this.pageParser.getMergedStartRow(i, paramInt);
        int k = this.pageParser.getMergedEndCol(i, paramInt);
        int m = this.pageParser.getMergedStartCol(i, paramInt);

        // Keeps the start row and moves the start column to the cut: "3,2-4,6" cut at column 5
        // becomes "3,5-4,6".
        String str3 = str1.substring(0, str1.indexOf(",") + 1);

        str3 = str3 + String.valueOf(paramInt) + str1.substring(str1.indexOf("-"));
        for (int n = paramInt; n <= k; n++) {
          if ((n == paramInt) && (i == j))
          {
            this.pageOperator.copyCellTo(j, m, this.pageParser.getCellSet(), i, n, true);
          }

          this.pageOperator.setMergedExp(i, n, str3);
        }

        // The part on the finished page ends one column before the cut: "3,2-4,6" becomes
        // "3,2-4,4".
        str3 = str2.substring(0, str2.lastIndexOf(",") + 1);
        str3 = str3 + String.valueOf(paramInt - 1);
        for (int n = this.outCol - (paramInt - m); n < this.outCol; n++) {
          Operator localOperator = new Operator(paramCellSet);
          localOperator.setMergedExp(i, n, str3);
        }
      }
    }
  }

  private void carryVerticalMerges(int paramInt1, CellSet paramCellSet, int paramInt2)
  {
    Operator localOperator1 = new Operator(paramCellSet);
    for (int i = 1; i < this.parser.getColCount(); i++) {
      String str1 = this.parser.getMergedExp(paramInt1, i);
      String str2 = this.parser.getMergedExp(paramInt1 - 1, i);
      if ((str1.length() > 0) && (str1.equalsIgnoreCase(str2)))
      {
        // A subreport merge cannot be cut across row pages; the whole layout stops instead.
        if (((Integer)this.parser.getPropertyValue(paramInt1, i, (short) 301)).intValue() == PropertyDefine.CDT_SUBREPORT.intValue())
        {
          throw new RuntimeException("请加大纸张高度，以使子报表能显示在一页中！");
        }

        int j = this.parser.getMergedStartRow(paramInt1, i);
        int k = this.parser.getMergedEndRow(paramInt1, i);
        int m = this.parser.getMergedStartCol(paramInt1, i);

        int n = this.parser.getMergedEndCol(paramInt1, i);
        String str3 = this.parser.getMergedExp(paramInt1, i);
        // Merge expressions read "startRow,startCol-endRow,endCol". The part still to print is
        // moved to start at the cut row: "3,2-6,2" cut at row 5 becomes "5,2-6,2".
        String str4 = String.valueOf(paramInt1) + str1.substring(str1.indexOf(","));
        int i1;
        for (i1 = paramInt1; i1 <= k; i1++) {
          if ((i1 == paramInt1) && (i == m))
          {
            // The start cell's content is copied into the cut row, so the continuation on the next
            // page still shows it.
            this.operator.copyCellTo(j, m, this.inCellSet, i1, i, true);
          }

          this.operator.setMergedExp(i1, i, str4);
        }

        // remember the original merge so it can be restored in the source once paging is done
        MergedRowSpan localMergedRowSpan = new MergedRowSpan();
        localMergedRowSpan.startRow = paramInt1;
        localMergedRowSpan.endRow = k;
        localMergedRowSpan.col = i;
        localMergedRowSpan.mergeExp = str3;
        localMergedRowSpan.value = this.parser.getPropertyValue(j, m, (short) 302);
        localMergedRowSpan.rowH = new int[k - paramInt1 + 1];
        // Heights are recorded before splitWrappedCell can enlarge them, so the restore puts back
        // the heights from before the cut.
        for (i1 = paramInt1; i1 <= k; i1++) {
          localMergedRowSpan.rowH[(i1 - paramInt1)] = this.parser.getRowHeight(i1);
        }
        this.deferredMerges.add(localMergedRowSpan);

        // The part already on the page ends one row above the cut: "3,2-6,2" cut at row 5 becomes
        // "3,2-4,2".
        str3 = str2.substring(0, str2.indexOf("-") + 1);
        str3 = str3 + String.valueOf(paramInt1 - 1) + str2.substring(str2.lastIndexOf(","));

        // Column blocks sit side by side, each getColCount()-1 wide, because column 0 holds
        // row-level properties. With 6 source columns, block 2 and column 3 map to page column 8.
        i1 = (paramInt2 - 1) * (this.parser.getColCount() - 1) + i;
        // Treats the merge's emitted rows as ending just above outRow, so they are the last
        // paramInt1 - j page rows.
        for (int i3 = this.outRow - (paramInt1 - j); i3 < this.outRow; i3++) {
          localOperator1.setMergedExp(i3, i1, str3);
        }
        // Runs once per merge, at its last column, so wrapped text is split only once.
        if (i == n) {
          int i2 = (paramInt2 - 1) * (this.parser.getColCount() - 1) + m;

          int i3 = this.outRow - (paramInt1 - j);

          splitWrappedCell(paramCellSet, i3, i2, this.inCellSet, paramInt1, m);
        }
      }
    }
  }

  private void copyPageHeader(CellSet paramCellSet)
  {
    if (this.pageHeaderField == null) {
      return;
    }
    int i = this.pageHeaderField.getStartRow();
    int j = this.pageHeaderField.getEndRow();
    for (int k = i; k <= j; k++) {
      this.operator.copyRowTo(k, paramCellSet, this.outRow++, true);
      if (this.lastCopiedRow < k) {
        this.lastCopiedRow = k;
      }
    }
    // An extra row after the header is tagged 803 = CRT_PAGE_HEADER and 306 = false. It uses no
    // page height.
    paramCellSet.insertRow(this.outRow);
    paramCellSet.setPropertyValue(this.outRow, 0, (short) 306, new Boolean(false));

    paramCellSet.setPropertyValue(this.outRow++, 0, (short) 803, PropertyDefine.CRT_PAGE_HEADER);
  }

  private void fillSplitRow(CellSet paramCellSet, int paramInt)
  {
    Parser localParser = new Parser(paramCellSet);
    Operator localOperator = new Operator(paramCellSet);
    // i is the width added by the blocks. The first column with 308 set and everything to its
    // right move right by i, and the cell before it widens; otherwise the last cell widens.
    int i = localParser.getColCount() - this.parser.getColCount();

    int j = 0;
    for (int k = 1; k < this.parser.getColCount(); k++) {
      Boolean localBoolean = (Boolean)localParser.getPropertyValue(paramInt, k, (short) 308);

      if ((localBoolean != null) && (localBoolean.booleanValue())) {
        j = 1;
        for (int m = k; m < this.parser.getColCount(); m++) {
          localOperator.copyCellTo(paramInt, m, paramCellSet, paramInt, m + i, true);
        }

        extendMerge(paramCellSet, paramInt, k - 1, i);
        break;
      }
    }
    if (j == 0)
      extendMerge(paramCellSet, paramInt, this.parser.getColCount() - 1, i);
  }

  private void extendMerge(CellSet paramCellSet, int paramInt1, int paramInt2, int paramInt3)
  {
    Parser localParser = new Parser(paramCellSet);
    Operator localOperator = new Operator(paramCellSet);
    if (localParser.isMerged(paramInt1, paramInt2)) {
      int i = localParser.getColSpan(paramInt1, paramInt2, true);
      String str1 = localParser.getMergedExp(paramInt1, paramInt2);

      // Example: "2,3-2,4" at column 4 with span 2 and 5 extra columns becomes "2,3-2,9".
      String str = str1.substring(0, str1.indexOf(",") + 1) + (paramInt2 - i + 1) + str1.substring(str1.indexOf("-"), str1.lastIndexOf(",") + 1) + (paramInt2 + paramInt3);

      for (int j = paramInt2 - i + 1; j <= paramInt2 + paramInt3; j++) {
        if (j > paramInt2) {
          paramCellSet.setCell(paramInt1, j, paramCellSet.getCell(paramInt1, paramInt2));
        }

        localOperator.setMergedExp(paramInt1, j, str);
      }
    } else {
      String str = paramInt1 + "," + paramInt2 + "-" + paramInt1 + "," + (paramInt2 + paramInt3);
      for (int k = paramInt2; k <= paramInt2 + paramInt3; k++) {
        if (k > paramInt2) {
          paramCellSet.setCell(paramInt1, k, paramCellSet.getCell(paramInt1, paramInt2));
        }

        localOperator.setMergedExp(paramInt1, k, str);
      }
    }
  }

  void splitWrappedCell(CellSet paramCellSet1, int paramInt1, int paramInt2, CellSet paramCellSet2, int paramInt3, int paramInt4)
  {
    // Only cells with property 461 set and of type CDT_TEXT are split. Property 461 must be
    // present, or the unboxing fails.
    boolean bool = ((Boolean)paramCellSet1.getPropertyValue(paramInt1, paramInt2, (short) 461)).booleanValue();

    if (!bool) return;
    int i = ((Integer)paramCellSet1.getPropertyValue(paramInt1, paramInt2, (short) 301)).intValue();

    if (i != PropertyDefine.CDT_TEXT.intValue()) return;
    Object localObject1 = paramCellSet1.getPropertyValue(paramInt1, paramInt2, (short) 305);

    if ((localObject1 == null) || (localObject1.toString().trim().length() == 0)) {
      localObject1 = paramCellSet1.getPropertyValue(paramInt1, paramInt2, (short) 302);
    }

    String str = "";
    if (localObject1 != null) str = localObject1.toString();

    Parser localParser = new Parser(paramCellSet1);
    // Type 2 is TYPE_INT_ARGB. The image only supplies a Graphics for measuring text.
    BufferedImage localBufferedImage = new BufferedImage(10, 10, 2);

    FontMetrics localFontMetrics = localBufferedImage.getGraphics().getFontMetrics(lllIllIlIIllIlIl._$1(localParser, paramInt1, paramInt2));

    ArrayList localArrayList = TextUtils.wrapString(str, localFontMetrics, localParser.getMergedWidth(paramInt1, paramInt2, false) - 2 - ((Integer)localParser.getPropertyValue(paramInt1, paramInt2, (short) 423)).intValue() * 2);
    int j = localFontMetrics.getAscent() + localFontMetrics.getDescent() + localFontMetrics.getLeading();
    // number of text lines that fit into the cell on the current page
    int k = (localParser.getMergedHeight(paramInt1, paramInt2, false) - 3) / j;
    // When every line fits, nothing continues on the next page, so the source cell's value is
    // cleared.
    if (k >= localArrayList.size()) {
      paramCellSet2.setPropertyValue(paramInt3, paramInt4, (short) 302, null);
      return;
    }
    String str1 = "";
    String str2 = "";
    int m = 0;
    // The first k lines stay on this page and the rest go into the source cell for the next page.
    // The lines are joined without separators, and m adds up the height of the lines that move.
    for (int n = 0; n < localArrayList.size(); n++) {
      if (n < k) {
        str1 = str1 + String.valueOf((String)localArrayList.get(n));
      } else {
        str2 = str2 + String.valueOf((String)localArrayList.get(n));

        m += j;
      }
    }
    paramCellSet2.setPropertyValue(paramInt3, paramInt4, (short) 302, str2);

    paramCellSet1.setPropertyValue(paramInt1, paramInt2, (short) 302, str1);

    Parser localParser1 = new Parser(paramCellSet2);
    int n = localParser1.getMergedHeight(paramInt3, paramInt4, false);
    // If the moved text is taller than the source cell, the growth is spread over the rows of the
    // span. Moving 60 into a cell of 40 that spans 3 rows adds ceil(20 / 3) = 7 to each visible
    // row.
    if (n < m) {
      int i1 = (int)Math.ceil((double)(m - n) / localParser1.getRowSpan(paramInt3, paramInt4, false));

      int i2 = localParser1.getMergedStartRow(paramInt3, paramInt4);
      int i3 = localParser1.getMergedEndRow(paramInt3, paramInt4);
      for (int i4 = i2; i4 <= i3; i4++)
        if (localParser1.isRowVisible(i4)) {
          int i5 = localParser1.getRowHeight(i4);
          paramCellSet2.setPropertyValue(i4, 0, (short) 801, new Integer(i5 + i1));
        }
    }
  }

  private void copyLeftHeader(CellSet paramCellSet1, CellSet paramCellSet2)
  {
    Parser localParser = new Parser(paramCellSet1);
    Field localField = localParser.getLeftHeader();
    if (localField == null) {
      return;
    }
    int i = localField.getStartColumn();
    int j = localField.getEndColumn();
    Operator localOperator = new Operator(paramCellSet1);
    for (int k = i; k <= j; k++) {
      localOperator.copyColumnTo(k, paramCellSet2, this.outCol, true);
      addColToPage(k);
    }
  }

  private void layoutRows()
    throws Exception
  {
    // Each pass builds one page. lastCopiedRow only moves forward and must land exactly on
    // lastDataRow.
    while (this.lastCopiedRow != this.lastDataRow) {
      CellSet localCellSet = new CellSet(1, this.inCellSet.getColumn());
      localCellSet.setNeedAdjust(false);
      // Row 0 holds column-level properties and goes first on every page.
      this.operator.copyRowTo(0, localCellSet, 0, true);
      this.outRow = 1;
      this.usedHeight = 0;
      copyPageHeader(localCellSet);
      copyTitle(localCellSet);
      int i = this.outRow;

      copyTopHeader(localCellSet);
      Object localObject1 = this.parser.getPropertyValue(0, 0, (short) 210);
      if (((Integer)localObject1).intValue() == PropertyDefine.CPS_PAPER.intValue())
      {
        int j = this.outRow;

        if (this.columns == 1)
        {
          int k = this.lastCopiedRow + 1;
          for (int m = k; m <= this.lastDataRow; m++) {
            String str = checkPageRow(m);
            // A pageBreak on the first row is accepted because the break came before this page.
            // Refusing it would leave the page empty and repeat forever.
            if ((str.equals("yes")) || ((str.equals("pageBreak")) && (m == k)))
            {
              this.operator.copyRowTo(m, localCellSet, this.outRow, false);
              addRowToPage(m);
            } else {
              if (!str.equals("invisible")) {
                // A row that fails on an empty page can never fit, so paging stops instead of
                // looping.
                if (m == k) {
                  throw new Exception("报表中第" + m + "行的高度比给定纸张高，无法分页!");
                }

                carryVerticalMerges(m, localCellSet, 1);
                break;
              }
              // Hidden rows are copied without adding to usedHeight.
              this.operator.copyRowTo(m, localCellSet, this.outRow, false);
              this.outRow += 1;
              if (this.lastCopiedRow < m)
                this.lastCopiedRow = m;
            }
          }
        }

        if (this.columns > 1) {
          int k = this.lastCopiedRow + 1;
          int m = k;
          int n = 0;
          for (int i1 = this.lastCopiedRow + 1; i1 <= this.lastDataRow; i1++) {
            String str = checkRowFit(i1, n);
            if (str.equals("yes")) {
              m = i1;
              n += this.parser.getRowHeight(i1);
            }
            else {
              if (str.equals("no")) {
                // rows that fit into one column, multiplied by the number of columns
                int i2 = k + this.columns * (i1 - k) - 1;
                int i3 = i2 < this.dataField.getEndRow() ? i2 : this.dataField.getEndRow();

                // A true 802 on a row ends the page after that row. This matches checkRowFit,
                // which reads the flag from the row before.
                for (int i4 = i1; i4 <= i3; i4++) {
                  Boolean localBoolean = (Boolean)this.inCellSet.getPropertyValue(i4, 0, (short) 802);

                  if ((localBoolean != null) && (localBoolean.booleanValue())) {
                    m = i4;
                    break;
                  }
                  m = i4;
                }

                break;
              }

              // A break flag on the page's first row is ignored, because that break has already
              // happened.
              if ((str.equals("pageBreak")) && (i1 != this.lastCopiedRow + 1)) {
                m = i1 - 1;
                break;
              }
              m = i1;
              n += this.parser.getRowHeight(i1);
            }
          }

          // Rows per block, rounded up: 14 rows in 3 columns give 5, 5 and 4.
          int i1 = m - k + 1;

          int i2;
          if (i1 % this.columns == 0) {
            i2 = i1 / this.columns;
          } else i2 = i1 / this.columns + 1;

          for (int i3 = 1; i3 <= this.columns; i3++) {
            if (i3 == 1) {
              // Only block 1 copies whole rows and uses page height. Later blocks copy cells to
              // its right, starting with row 0 so the column properties come along.
              for (int i4 = k; i4 < k + i2; i4++) {
                this.operator.copyRowTo(i4, localCellSet, this.outRow, true);

                addRowToPage(i4);
              }
            }
            else {
              for (int i4 = 1; i4 < this.parser.getColCount(); i4++) {
                int i5 = i4 + (i3 - 1) * (this.parser.getColCount() - 1);
                this.operator.copyCellTo(0, i4, localCellSet, 0, i5, true);
              }

              int i4 = 0;
              if (this.topHeaderField != null) {
                for (int i5 = this.topHeaderField.getStartRow(); i5 <= this.topHeaderField.getEndRow(); i5++) {
                  // i is the page row where the top header began. The header is repeated in each
                  // block, shifted by its own width.
                  int i6 = i + i4;
                  for (int i7 = this.topHeaderField.getStartColumn(); i7 <= this.topHeaderField.getEndColumn(); i7++) {
                    int i8 = i7 + (i3 - 1) * (this.topHeaderField.getEndColumn() - this.topHeaderField.getStartColumn() + 1);

                    this.operator.copyCellTo(i5, i7, localCellSet, i6, i8, true);
                  }

                  i4++;
                }

              }

              int i5 = k + (i3 - 1) * i2;
              int i6 = i5 + i2 - 1;
              int i7 = i6 < m ? i6 : m;
              int i8 = 0;
              for (int i9 = i5; i9 <= i7; i9++) {
                // Data in later blocks starts at j, the first data row of block 1.
                int i10 = j + i8;
                for (int i11 = this.dataField.getStartColumn(); i11 <= this.dataField.getEndColumn(); i11++) {
                  int i12 = i11 + (i3 - 1) * (this.dataField.getEndColumn() - this.dataField.getStartColumn() + 1);

                  this.operator.copyCellTo(i9, i11, localCellSet, i10, i12, true);
                }

                this.lastCopiedRow = i9;
                i8++;
              }
            }

            // After each block, merges that run past its last row are cut at the next row.
            if (this.lastCopiedRow < this.parser.getRowCount() - 1)
              carryVerticalMerges(this.lastCopiedRow + 1, localCellSet, i3);
          }
        }
      }
      else if (((Integer)localObject1).intValue() == PropertyDefine.CPS_ROWS.intValue())
      {
        Object localObject2 = this.parser.getPropertyValue(0, 0, (short) 211);

        // Rows per page come from property 211. The default is 10 when the value is missing, not a
        // number, or below 1.
        int j = 10;
        if ((localObject2 != null)) {
          try {
            j = Integer.parseInt(localObject2.toString());
            if (j < 1)
              j = 10;
          }
          catch (Exception localException) {
            // a non-numeric row count keeps the default
          }
        }
        int k = 0;
        for (int m = this.lastCopiedRow + 1; m <= this.lastDataRow; m++) {
          this.operator.copyRowTo(m, localCellSet, this.outRow, false);
          this.outRow += 1;
          if (this.lastCopiedRow < m)
            this.lastCopiedRow = m;
          // Only visible rows count toward the limit. The cut happens only while rows remain, so
          // merges are never carried past the data end.
          if (this.parser.isRowVisible(m))
            k++;
          if ((k == j) && (m < this.lastDataRow)) {
            carryVerticalMerges(m + 1, localCellSet, 1);
            break;
          }
        }
      }
      // Footer rows go on every page. Their height was taken off pageHeight once, in split().
      if (this.footerField != null) {
        for (int j = this.footerField.getStartRow(); j <= this.footerField.getEndRow(); j++) {
          this.operator.copyRowTo(j, localCellSet, this.outRow, true);
          this.outRow += 1;
        }
      }

      copyPageFooter(localCellSet);

      if (this.pageWidth == 999999999)
      {
        Parser localParser = new Parser(localCellSet);
        // A page is kept only if some row from 1 on is visible; pages of hidden rows are dropped.
        for (int j = 1; j < localParser.getRowCount(); j++) {
          if (localParser.isRowVisible(j)) {
            fillRowsOutsideData(localCellSet);
            markMergedRegions(localCellSet);
            this.pages.add(localCellSet);
            break;
          }
        }
      }
      else
      {
        this.pageParser = new Parser(localCellSet);
        this.pageOperator = new Operator(localCellSet);
        this.lastCopiedCol = 0;
        Parser localParser = new Parser(localCellSet);
        for (int j = 1; j < localParser.getRowCount(); j++) {
          if (localParser.isRowVisible(j)) {
            fillRowsOutsideData(localCellSet);
            markMergedRegions(localCellSet);
            layoutColumns(localCellSet);
            break;
          }
        }
      }
    }

    // Restored in reverse order of recording. When one merge is cut on several pages, later
    // records hold an already shortened expression. The earliest record holds the source's first
    // merge, value and row heights, so it has to be applied last.
    for (int j = this.deferredMerges.size() - 1; j >= 0; j--) {
      MergedRowSpan localMergedRowSpan = (MergedRowSpan)this.deferredMerges.get(j);
      int i = localMergedRowSpan.startRow;
      while (i <= localMergedRowSpan.endRow) {
        this.operator.setMergedExp(i, localMergedRowSpan.col, localMergedRowSpan.mergeExp);

        if (localMergedRowSpan.value != null) {
          this.operator.setPropertyValue(i, localMergedRowSpan.col, (short) 302, localMergedRowSpan.value);
        }

        if (localMergedRowSpan.rowH != null) {
          this.operator.setPropertyValue(i, 0, (short) 801, new Integer(localMergedRowSpan.rowH[(i - localMergedRowSpan.startRow)]));
        }
        i++;
      }
    }
  }

  private String checkPageRow(int paramInt)
  {
    if (this.parser.getRowHeight(paramInt) > this.pageHeight - this.usedHeight)
      return "no";
    Boolean localBoolean = (Boolean)this.inCellSet.getPropertyValue(paramInt - 1, 0, (short) 802);
    if ((localBoolean != null) && (localBoolean.booleanValue())) return "pageBreak";
    if (!this.parser.isRowVisible(paramInt)) return "invisible";
    return "yes";
  }

  private void copyPageFooter(CellSet paramCellSet)
  {
    if (this.pageFooterField == null) {
      return;
    }
    int i = this.pageFooterField.getStartRow(); int j = this.pageFooterField.getEndRow();
    int k = this.outRow;
    // outRow advances before each copy, so the footer starts below row k, which receives the tags.
    for (int m = i; m <= j; m++) {
      this.outRow += 1;
      this.operator.copyRowTo(m, paramCellSet, this.outRow, true);
    }

    paramCellSet.setPropertyValue(k, 0, (short) 306, new Boolean(false));

    paramCellSet.setPropertyValue(k, 0, (short) 803, PropertyDefine.CRT_PAGE_FOOTER);
  }

  /**
   * strictColumnFit is true only until a column is placed on the page. So an over-wide column
   * throws only when it would start a page; otherwise it ends the page.
   */
  private String checkColFit(int paramInt)
    throws Exception
  {
    if (this.pageParser.getColWidth(paramInt) > this.pageWidth - this.usedWidth) {
      if (this.strictColumnFit) {
        throw new Exception("报表中第" + paramInt + "列的宽度比给定纸张宽，无法分页!");
      }

      return "no";
    }
    // The break flag is read from property 903 of the previous column.
    Boolean localBoolean = (Boolean)this.pageParser.getPropertyValue(0, paramInt - 1, (short) 903);

    if ((localBoolean != null) && (localBoolean.booleanValue())) return "pageBreak";
    if (!this.pageParser.isColVisible(paramInt)) return "invisible";
    return "yes";
  }

  private void copyTitle(CellSet paramCellSet)
  {
    if (this.titleField == null) {
      return;
    }
    int i = this.titleField.getStartRow();
    int j = this.titleField.getEndRow();
    for (int k = i; k <= j; k++) {
      this.operator.copyRowTo(k, paramCellSet, this.outRow, true);
      addRowToPage(k);
    }
  }

  private void addColToPage(int paramInt)
  {
    this.usedWidth += this.pageParser.getColWidth(paramInt);
    this.outCol += 1;
    if (this.lastCopiedCol < paramInt)
      this.lastCopiedCol = paramInt;
  }

  private void copyTopHeader(CellSet paramCellSet)
  {
    if (this.topHeaderField == null) return;
    int i = this.topHeaderField.getStartRow();
    int j = this.topHeaderField.getEndRow();
    for (int k = i; k <= j; k++) {
      this.operator.copyRowTo(k, paramCellSet, this.outRow, true);

      addRowToPage(k);
    }
  }

  private void markMergedRegions(CellSet paramCellSet)
  {
    Parser localParser = new Parser(paramCellSet);
    Operator localOperator = new Operator(paramCellSet);
    for (int i = 1; i < localParser.getRowCount(); i++) {
      for (int j = 1; j < localParser.getColCount(); j++) {
        if (localParser.isMergedFirstCell(i, j)) {
          int k = localParser.getColSpan(i, j, true);

          // Spans are clipped at the page edge: with 8 columns, a one-row merge at 2,6 spanning 4
          // columns becomes "2,6-2,7".
          int m = localParser.getColCount() - j;
          if (k > m) k = m;
          int n = localParser.getRowSpan(i, j, true);

          String str = i + "," + j + "-" + (i + n - 1) + "," + (j + k - 1);

          for (int i1 = i; i1 < i + n; i1++)
            for (int i2 = j; i2 < j + k; i2++)
              localOperator.setMergedExp(i1, i2, str);
        }
      }
    }
  }

  private void layoutColumns(CellSet paramCellSet)
    throws Exception
  {
    // A single page is used when the whole width fits and no column has 903 set.
    if (this.pageParser.getCellSetWidth() <= this.pageWidth) {
      int i = 0;
      for (int j = 1; j < paramCellSet.getColumn(); j++) {
        Boolean localBoolean = (Boolean)paramCellSet.getPropertyValue(0, j, (short) 903);

        if ((localBoolean != null) && (localBoolean.booleanValue()))
        {
          i = 1; break;
        }
      }
      if (i == 0) {
        this.pages.add(paramCellSet);
        return;
      }
    }
    while (this.lastCopiedCol != paramCellSet.getColumn() - 1) {
      CellSet localCellSet = new CellSet(paramCellSet.getRow(), 1);
      localCellSet.setNeedAdjust(false);
      // Column 0 holds row-level properties and goes first on every column page, followed by the
      // left header.
      this.pageOperator.copyColumnTo(0, localCellSet, 0, true);
      this.outCol = 1;
      this.usedWidth = 0;
      copyLeftHeader(paramCellSet, localCellSet);
      this.strictColumnFit = true;
      int i = this.lastCopiedCol + 1;
      for (int k = i; k < this.pageParser.getColCount(); k++) {
        String str = checkColFit(k);
        if ((str.equals("yes")) || ((str.equals("pageBreak")) && (k == i))) {
          this.pageOperator.copyColumnTo(k, localCellSet, this.outCol, false);
          addColToPage(k);
          this.strictColumnFit = false; continue;
        }
        if (str.equals("invisible")) {
          this.pageOperator.copyColumnTo(k, localCellSet, this.outCol, false);
          this.outCol += 1;
          if (this.lastCopiedCol < k)
            this.lastCopiedCol = k;
        }
        else
        {
          carryHorizontalMerges(k, localCellSet);
          break;
        }
      }
      markMergedRegions(localCellSet);

      Parser localParser = new Parser(localCellSet);
      // Column pages with no visible column are dropped.
      for (int k = 1; k < localParser.getColCount(); k++)
        if (localParser.isColVisible(k)) {
          this.pages.add(localCellSet);
          break;
        }
    }
  }

  private void fillRowsOutsideData(CellSet paramCellSet)
  {
    Parser localParser = new Parser(paramCellSet);
    // Only the multi-column layout widens the page. Rows from the top-header (or data) start to
    // the data end are laid out per block; the rest are stretched.
    if (this.columns < 2) return;
    int i = -1;
    int j = -1;
    Field localField = localParser.getTopHeader();
    if (localField != null) i = localField.getStartRow();
    localField = localParser.getDataField();
    if (i == -1) i = localField.getStartRow();
    j = localField.getEndRow();
    for (int k = 1; k < paramCellSet.getRow(); k++)
      if ((k < i) || (k > j))
        fillSplitRow(paramCellSet, k);
  }

  /**
   * Records a source merge before it is cut so it can be put back; rowH[x] is the height of row
   * startRow + x.
   */
  class MergedRowSpan
  {
    public int startRow;

    public int endRow;

    public int col;

    public String mergeExp;

    public Object value;

    public int[] rowH;

    MergedRowSpan()
    {
    }
  }
}
