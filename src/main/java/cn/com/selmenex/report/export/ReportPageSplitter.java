/*
 * Splits a report CellSet into page-sized CellSets and adds them to the inherited pages list.
 * split() chooses the mode: an unlimited page keeps the sheet whole, an unlimited height only cuts
 * by width, and otherwise layoutRows() cuts by paper height or by a count of visible rows,
 * optionally in side-by-side blocks, then hands each row page to layoutColumns() to cut by width.
 * Progress lives in shared cursors: lastCopiedRow and lastCopiedCol in the source, and outRow,
 * outCol, usedHeight and usedWidth on the page being built. Merges cut by a page edge are split in
 * the source so their rest continues on the next page.
 */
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
  /**
   * Highest source row placed so far. It only moves up when title or header rows are copied again
   * on later pages, so the next page's data always starts at lastCopiedRow + 1.
   */
  private int lastCopiedRow = 0;

  /**
   * Highest column of the cell set being split by width that has been placed. It is reset to 0
   * before each column split.
   */
  private int lastCopiedCol = 0;

  /**
   * Next free row on the page being built. Row 0 holds the copied column properties, so each page
   * starts writing at 1.
   */
  private int outRow;

  private int outCol;

  /**
   * Height counted by addRowToPage for the current row page. Page header and footer rows are not
   * counted here; split() takes their height off pageHeight instead.
   */
  private int usedHeight;

  private int usedWidth;

  private Field titleField;

  private Field topHeaderField;

  private Field footerField;

  private Field dataField;

  private Field pageHeaderField;

  private Field pageFooterField;

  /**
   * Parser and Operator over the cell set that layoutColumns is cutting by width. That is either
   * inCellSet or the current row page.
   */
  private Operator pageOperator;

  private Parser pageParser;

  private int lastDataRow;

  /**
   * True until the first column is placed on a column page. While it is true, a column that is too
   * wide throws instead of ending the page, so the loop cannot spin forever.
   */
  private boolean strictColumnFit = true;

  /**
   * When set, needCache stays false even if the sheet is flagged as big.
   */
  boolean cacheDisabled = false;

  /**
   * MergedRowSpan records made when a vertical merge is cut. They are used at the end of
   * layoutRows to put back the source's original merges, values and row heights.
   */
  private ArrayList deferredMerges = new ArrayList();

  /**
   * All paging state starts from the field initialisers. Nothing is split until split() is called.
   */
  public ReportPageSplitter(CellSet cs, int pageWidth, int pageHeight, boolean isSubTread)
  {
    super(cs, pageWidth, pageHeight, isSubTread);
  }

  void split()
    throws Exception
  {
    Object big = this.inCellSet.getPropertyValue(0, 0, PropertyDefine.IS_BIG);
    // Caching is switched on only when IS_BIG at (0,0) is true and caching was not disabled.
    this.needCache = ((!this.cacheDisabled) && (big != null) && (((Boolean)big).booleanValue()));

    this.titleField = this.parser.getTitleField();
    this.topHeaderField = this.parser.getTopHeader();
    this.footerField = this.parser.getFooterField();
    this.dataField = this.parser.getDataField();
    this.pageHeaderField = this.parser.getPageHeader();
    this.pageFooterField = this.parser.getPageFooter();

    // 999999999 stands for an unlimited page size
    if ((this.pageWidth == 999999999) && (this.pageHeight == 999999999) && (this.columns == 1))
    {
      // With a single column, fillRowsOutsideData returns at once. So this only rewrites merge
      // expressions and adds the sheet as one page.
      fillRowsOutsideData(this.inCellSet);
      markMergedRegions(this.inCellSet);
      this.pages.add(this.inCellSet);
      return;
    }
    if ((this.pageHeight == 999999999) && (this.columns == 1))
    {
      // With unlimited height there is no row paging: the source itself is split by width only.
      this.pageParser = new Parser(this.inCellSet);
      this.pageOperator = new Operator(this.inCellSet);
      this.lastCopiedCol = 0;
      layoutColumns(this.inCellSet);
      return;
    }
    // From here on a data field is required, because its end row is the loop target of layoutRows.
    this.lastDataRow = this.dataField.getEndRow();

    if (this.footerField != null) {
      // The footer is copied onto every page, so its height is taken off once from the height
      // available to data rows.
      this.pageHeight -= this.parser.getFieldScanHeight(this.footerField);
    }
    // reserveHeader and reserveFooter mark whether height is reserved for the page header and footer. It is always
    // reserved under CPS_PAPER, and under CPS_ROWS only when property 215 is CHS_ONE.
    int reserveHeader = 0;
    int reserveFooter = 0;

    int pagerStyle = ((Integer)this.parser.getPropertyValue(0, 0, PropertyDefine.GRID_PAGER_STYLE)).intValue();

    if (this.pageHeaderField != null) {
      if (pagerStyle == PropertyDefine.CPS_PAPER.intValue())
      {
        reserveHeader = 1;
      }
      if (pagerStyle == PropertyDefine.CPS_ROWS.intValue())
      {
        int headerSetup = ((Integer)this.parser.getPropertyValue(0, 0, PropertyDefine.GRID_HEADERFOOTER_SETUP)).intValue();
        if (headerSetup == PropertyDefine.CHS_ALL.intValue())
          reserveHeader = 0;
        if (headerSetup == PropertyDefine.CHS_ONE.intValue()) {
          reserveHeader = 1;
        }
      }
    }
    if (this.pageFooterField != null) {
      if (pagerStyle == PropertyDefine.CPS_PAPER.intValue())
      {
        reserveFooter = 1;
      }
      if (pagerStyle == PropertyDefine.CPS_ROWS.intValue())
      {
        int headerSetup = ((Integer)this.parser.getPropertyValue(0, 0, PropertyDefine.GRID_HEADERFOOTER_SETUP)).intValue();
        if (headerSetup == PropertyDefine.CHS_ALL.intValue())
          reserveFooter = 0;
        if (headerSetup == PropertyDefine.CHS_ONE.intValue())
          reserveFooter = 1;
      }
    }
    // Page header and footer rows are placed without touching usedHeight. Reserving their height
    // here is what keeps them within the paper.
    if (reserveHeader != 0) {
      this.pageHeight -= this.parser.getFieldScanHeight(this.pageHeaderField);
    }
    if (reserveFooter != 0) {
      this.pageHeight -= this.parser.getFieldScanHeight(this.pageFooterField);
    }
    layoutRows();
  }

  private void addRowToPage(int row)
  {
    // Raises lastCopiedRow only as a maximum, so copying a header row again on a later page does
    // not move the data cursor back.
    this.usedHeight += this.parser.getRowHeight(row);
    this.outRow += 1;
    if (this.lastCopiedRow < row)
      this.lastCopiedRow = row;
  }

  /**
   * usedInBlock is the height already used in the current block. Height is checked first, so a
   * flagged row that does not fit returns "no".
   */
  private String checkRowFit(int row, int usedInBlock)
  {
    if (this.parser.getRowHeight(row) > this.pageHeight - this.usedHeight - usedInBlock)
      return "no";
    // The page-break flag is read from the row above, so a break set on row r puts r + 1 first on
    // the next page.
    Boolean pageBreak = (Boolean)this.inCellSet.getPropertyValue(row - 1, 0, PropertyDefine.GRID_PAGE_BREAK_ROW);
    if ((pageBreak != null) && (pageBreak.booleanValue()))
      return "pageBreak";
    return "yes";
  }

  /**
   * col is the first column that did not fit on the page. For each row where col and col - 1 share
   * a merge expression, the merge is cut in two. The source keeps the part from col onward, and
   * the page keeps the part already placed. Sub-report cells cannot be cut and throw instead.
   */
  private void carryHorizontalMerges(int col, CellSet page)
  {
    for (int row = 1; row < this.pageParser.getRowCount(); row++) {
      String exp = this.pageParser.getMergedExp(row, col);
      String prevExp = this.pageParser.getMergedExp(row, col - 1);
      if ((exp.length() > 0) && (exp.equalsIgnoreCase(prevExp)))
      {
        if (((Integer)this.pageParser.getPropertyValue(row, col, PropertyDefine.GRID_DATA_TYPE)).intValue() == PropertyDefine.CDT_SUBREPORT.intValue())
        {
          throw new RuntimeException("请加大纸张宽度，以使子报表能显示在一页中！");
        }

        int startRow = this.pageParser.getMergedStartRow(row, col);
        int endCol = this.pageParser.getMergedEndCol(row, col);
        int startCol = this.pageParser.getMergedStartCol(row, col);

        // Merge expressions have the form "r1,c1-r2,c2". For "3,2-4,6" with col 5, this builds
        // "3," + "5" + "-4,6" = "3,5-4,6".
        String mergeExp = exp.substring(0, exp.indexOf(",") + 1);

        mergeExp = mergeExp + String.valueOf(col) + exp.substring(exp.indexOf("-"));
        for (int c = col; c <= endCol; c++) {
          // Only the top-left cell of the remaining part receives the merge's content, copied from
          // the original start cell.
          if ((c == col) && (row == startRow))
          {
            this.pageOperator.copyCellTo(startRow, startCol, this.pageParser.getCellSet(), row, c, true);
          }

          this.pageOperator.setMergedExp(row, c, mergeExp);
        }

        // The placed part ends at col - 1. "3,2-4,6" becomes "3,2-4,4". It is applied to the last
        // col - startCol page columns, which are the ones just written before outCol.
        mergeExp = prevExp.substring(0, prevExp.lastIndexOf(",") + 1);
        mergeExp = mergeExp + String.valueOf(col - 1);
        for (int c = this.outCol - (col - startCol); c < this.outCol; c++) {
          Operator op = new Operator(page);
          op.setMergedExp(row, c, mergeExp);
        }
      }
    }
  }

  /**
   * row is the first source row not placed on the page, and block is the side-by-side block it was
   * cut in. For each column where row and row - 1 share a merge, the source merge is moved to
   * start at row and the original is recorded for restoration. The page copy is closed at row - 1,
   * and for the merge's last column a wrapping text cell may hand its overflow text to the next
   * page.
   */
  private void carryVerticalMerges(int row, CellSet page, int block)
  {
    Operator op = new Operator(page);
    for (int col = 1; col < this.parser.getColCount(); col++) {
      String exp = this.parser.getMergedExp(row, col);
      String prevExp = this.parser.getMergedExp(row - 1, col);
      if ((exp.length() > 0) && (exp.equalsIgnoreCase(prevExp)))
      {
        if (((Integer)this.parser.getPropertyValue(row, col, PropertyDefine.GRID_DATA_TYPE)).intValue() == PropertyDefine.CDT_SUBREPORT.intValue())
        {
          throw new RuntimeException("请加大纸张高度，以使子报表能显示在一页中！");
        }

        int startRow = this.parser.getMergedStartRow(row, col);
        int endRow = this.parser.getMergedEndRow(row, col);
        int startCol = this.parser.getMergedStartCol(row, col);

        int endCol = this.parser.getMergedEndCol(row, col);
        String mergeExp = this.parser.getMergedExp(row, col);
        // For "3,2-7,4" cut at row 5 this gives "5,2-7,4". Only column col is rewritten here; the
        // other columns of the merge are handled by their own passes of the loop.
        String movedExp = String.valueOf(row) + exp.substring(exp.indexOf(","));
        int i1;
        for (i1 = row; i1 <= endRow; i1++) {
          if ((i1 == row) && (col == startCol))
          {
            this.operator.copyCellTo(startRow, startCol, this.inCellSet, i1, col, true);
          }

          this.operator.setMergedExp(i1, col, movedExp);
        }

        // remember the original merge so it can be restored in the source once paging is done
        MergedRowSpan span = new MergedRowSpan();
        span.startRow = row;
        span.endRow = endRow;
        span.col = col;
        span.mergeExp = mergeExp;
        span.value = this.parser.getPropertyValue(startRow, startCol, PropertyDefine.GRID_DATA_VALUE);
        // Heights are recorded before splitWrappedCell may grow the source rows, so restoring them
        // undoes that growth.
        span.rowH = new int[endRow - row + 1];
        for (i1 = row; i1 <= endRow; i1++) {
          span.rowH[(i1 - row)] = this.parser.getRowHeight(i1);
        }
        this.deferredMerges.add(span);

        // Closes the placed part at row - 1, so "3,2-7,4" cut at row 5 becomes "3,2-4,4".
        mergeExp = prevExp.substring(0, prevExp.indexOf("-") + 1);
        mergeExp = mergeExp + String.valueOf(row - 1) + prevExp.substring(prevExp.lastIndexOf(","));

        // Page column of col inside the block. With 5 source columns (colCount 6), block 2 and col
        // 3, this gives 5 + 3 = 8.
        i1 = (block - 1) * (this.parser.getColCount() - 1) + col;
        // Treats the merge's emitted rows as ending just above outRow, so they are the last
        // row - startRow page rows.
        for (int pageRow = this.outRow - (row - startRow); pageRow < this.outRow; pageRow++) {
          op.setMergedExp(pageRow, i1, mergeExp);
        }
        // The wrap check runs once per merge, on its last column, against the merge start on the
        // page and the source cell that now holds the copied value.
        if (col == endCol) {
          int pageCol = (block - 1) * (this.parser.getColCount() - 1) + startCol;

          int pageRow = this.outRow - (row - startRow);

          splitWrappedCell(page, pageRow, pageCol, this.inCellSet, row, startCol);
        }
      }
    }
  }

  private void copyPageHeader(CellSet page)
  {
    if (this.pageHeaderField == null) {
      return;
    }
    int startRow = this.pageHeaderField.getStartRow();
    int endRow = this.pageHeaderField.getEndRow();
    for (int row = startRow; row <= endRow; row++) {
      // The rows go through copyRowTo directly rather than addRowToPage, so their height is not
      // counted in usedHeight.
      this.operator.copyRowTo(row, page, this.outRow++, true);
      if (this.lastCopiedRow < row) {
        this.lastCopiedRow = row;
      }
    }
    // A hidden marker row of type CRT_PAGE_HEADER is added right after the header rows, and outRow
    // moves past it.
    page.insertRow(this.outRow);
    page.setPropertyValue(this.outRow, 0, PropertyDefine.GRID_VISIBLE, new Boolean(false));

    page.setPropertyValue(this.outRow++, 0, PropertyDefine.GRID_ROW_TYPE, PropertyDefine.CRT_PAGE_HEADER);
  }

  /**
   * Stretches a non-data row of a multi-block page across the extra columns the blocks added. With
   * 5 source columns and 3 blocks, the page has 16 columns, so extra is 16 - 6 = 10.
   */
  private void fillSplitRow(CellSet page, int row)
  {
    Parser p = new Parser(page);
    Operator op = new Operator(page);
    // extra is the width added by the blocks. The first column with 308 set and everything to its
    // right move right by extra, and the cell before it widens; otherwise the last cell widens.
    int extra = p.getColCount() - this.parser.getColCount();

    int found = 0;
    for (int col = 1; col < this.parser.getColCount(); col++) {
      Boolean allocRight = (Boolean)p.getPropertyValue(row, col, PropertyDefine.GRID_ALLOCATE_RIGHT);

      if ((allocRight != null) && (allocRight.booleanValue())) {
        found = 1;
        for (int c = col; c < this.parser.getColCount(); c++) {
          op.copyCellTo(row, c, page, row, c + extra, true);
        }

        extendMerge(page, row, col - 1, extra);
        break;
      }
    }
    if (found == 0)
      extendMerge(page, row, this.parser.getColCount() - 1, extra);
  }

  /**
   * Makes the cell at (row, col) span extra more columns to its right. An existing merge keeps its
   * rows and start column and gets a new end column. For "2,3-2,4" at col 4 with extra 10, it
   * becomes "2,3-2,14". An unmerged cell gets a new one-row merge. Each added column is given the
   * cell from (row, col) and the new expression.
   */
  private void extendMerge(CellSet page, int row, int col, int extra)
  {
    Parser p = new Parser(page);
    Operator op = new Operator(page);
    if (p.isMerged(row, col)) {
      int colSpan = p.getColSpan(row, col, true);
      String exp = p.getMergedExp(row, col);

      String mergeExp = exp.substring(0, exp.indexOf(",") + 1) + (col - colSpan + 1) + exp.substring(exp.indexOf("-"), exp.lastIndexOf(",") + 1) + (col + extra);

      for (int c = col - colSpan + 1; c <= col + extra; c++) {
        if (c > col) {
          page.setCell(row, c, page.getCell(row, col));
        }

        op.setMergedExp(row, c, mergeExp);
      }
    } else {
      String mergeExp = row + "," + col + "-" + row + "," + (col + extra);
      for (int c = col; c <= col + extra; c++) {
        if (c > col) {
          page.setCell(row, c, page.getCell(row, col));
        }

        op.setMergedExp(row, c, mergeExp);
      }
    }
  }

  /**
   * Handles a text cell that repeats across a page break and whose wrapped text does not fit the
   * part placed on this page. The lines that fit stay on the page cell, and the rest is written
   * into the source cell (src, srcRow, srcCol) to continue on the next page. The source rows grow
   * if the moved text needs more height. If all lines fit, the source value is cleared, so the
   * continuation prints empty.
   */
  void splitWrappedCell(CellSet page, int row, int col, CellSet src, int srcRow, int srcCol)
  {
    boolean repeat = ((Boolean)page.getPropertyValue(row, col, PropertyDefine.REPEAT_WHILE_PAGEBREAK)).booleanValue();

    if (!repeat) return;
    int type = ((Integer)page.getPropertyValue(row, col, PropertyDefine.GRID_DATA_TYPE)).intValue();

    if (type != PropertyDefine.CDT_TEXT.intValue()) return;
    Object value = page.getPropertyValue(row, col, PropertyDefine.GRID_DISPLAY_VALUE);

    if ((value == null) || (value.toString().trim().length() == 0)) {
      value = page.getPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE);
    }

    String text = "";
    if (value != null) text = value.toString();

    Parser p = new Parser(page);
    // The small ARGB image only supplies a Graphics object to get font metrics from.
    BufferedImage img = new BufferedImage(10, 10, 2);

    FontMetrics fm = img.getGraphics().getFontMetrics(lllIllIlIIllIlIl._$1(p, row, col));

    // Wrap width is the merged width minus 2 and minus the indent on both sides.
    ArrayList lines = TextUtils.wrapString(text, fm, p.getMergedWidth(row, col, false) - 2 - ((Integer)p.getPropertyValue(row, col, PropertyDefine.GRID_INDENT)).intValue() * 2);
    int lineHeight = fm.getAscent() + fm.getDescent() + fm.getLeading();
    // number of text lines that fit into the cell on the current page
    int fitLines = (p.getMergedHeight(row, col, false) - 3) / lineHeight;
    if (fitLines >= lines.size()) {
      src.setPropertyValue(srcRow, srcCol, PropertyDefine.GRID_DATA_VALUE, null);
      return;
    }
    String kept = "";
    String moved = "";
    int movedHeight = 0;
    // The first fitLines lines stay on this page and the rest go into the source cell for the next page.
    // The lines are joined without separators, and movedHeight adds up the height of the lines that move.
    for (int line = 0; line < lines.size(); line++) {
      if (line < fitLines) {
        kept = kept + String.valueOf((String)lines.get(line));
      } else {
        moved = moved + String.valueOf((String)lines.get(line));

        movedHeight += lineHeight;
      }
    }
    src.setPropertyValue(srcRow, srcCol, PropertyDefine.GRID_DATA_VALUE, moved);

    page.setPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE, kept);

    Parser srcParser = new Parser(src);
    int cellHeight = srcParser.getMergedHeight(srcRow, srcCol, false);
    if (cellHeight < movedHeight) {
      // The missing height is shared across the merged rows and rounded up. For example, moved
      // text of 45 in a cell of 30 spanning 2 rows adds ceil(15 / 2) = 8 to each visible row.
      int rowDelta = (int)Math.ceil((double)(movedHeight - cellHeight) / srcParser.getRowSpan(srcRow, srcCol, false));

      int startRow = srcParser.getMergedStartRow(srcRow, srcCol);
      int endRow = srcParser.getMergedEndRow(srcRow, srcCol);
      for (int r = startRow; r <= endRow; r++)
        if (srcParser.isRowVisible(r)) {
          int rowHeight = srcParser.getRowHeight(r);
          src.setPropertyValue(r, 0, PropertyDefine.GRID_HEIGHT, new Integer(rowHeight + rowDelta));
        }
    }
  }

  /**
   * Repeats the left header columns at the start of every column page. Their width counts toward
   * usedWidth, and lastCopiedCol moves past them.
   */
  private void copyLeftHeader(CellSet cs, CellSet page)
  {
    Parser p = new Parser(cs);
    Field leftHeader = p.getLeftHeader();
    if (leftHeader == null) {
      return;
    }
    int startCol = leftHeader.getStartColumn();
    int endCol = leftHeader.getEndColumn();
    Operator op = new Operator(cs);
    for (int col = startCol; col <= endCol; col++) {
      op.copyColumnTo(col, page, this.outCol, true);
      addColToPage(col);
    }
  }

  private void layoutRows()
    throws Exception
  {
    // Each pass builds one row page. It starts from a one-row sheet with the source's column count
    // and row 0 copied, then adds the page header, title and top header before the data rows.
    while (this.lastCopiedRow != this.lastDataRow) {
      CellSet page = new CellSet(1, this.inCellSet.getColumn());
      page.setNeedAdjust(false);
      this.operator.copyRowTo(0, page, 0, true);
      this.outRow = 1;
      this.usedHeight = 0;
      copyPageHeader(page);
      copyTitle(page);
      // Remembered so blocks after the first can put their copy of the top header on the same page
      // rows.
      int topHeaderRow = this.outRow;

      copyTopHeader(page);
      Object pagerStyle = this.parser.getPropertyValue(0, 0, PropertyDefine.GRID_PAGER_STYLE);
      if (((Integer)pagerStyle).intValue() == PropertyDefine.CPS_PAPER.intValue())
      {
        int dataStartRow = this.outRow;

        if (this.columns == 1)
        {
          int first = this.lastCopiedRow + 1;
          for (int row = first; row <= this.lastDataRow; row++) {
            String fit = checkPageRow(row);
            // A break flag on the first row of the page is ignored, so every page takes at least
            // one row.
            if ((fit.equals("yes")) || ((fit.equals("pageBreak")) && (row == first)))
            {
              this.operator.copyRowTo(row, page, this.outRow, false);
              addRowToPage(row);
            } else {
              if (!fit.equals("invisible")) {
                // Only "no" or a later "pageBreak" can reach here. On the first row it means the
                // row is taller than the paper, and the export stops.
                if (row == first) {
                  throw new Exception("报表中第" + row + "行的高度比给定纸张高，无法分页!");
                }

                carryVerticalMerges(row, page, 1);
                break;
              }
              // Hidden rows are copied without adding height, so they never end a page.
              this.operator.copyRowTo(row, page, this.outRow, false);
              this.outRow += 1;
              if (this.lastCopiedRow < row)
                this.lastCopiedRow = row;
            }
          }
        }

        if (this.columns > 1) {
          int first = this.lastCopiedRow + 1;
          int last = first;
          int usedInBlock = 0;
          // Measures how many rows fit in one block's height, then sets last to the final source
          // row this page will hold across all blocks.
          for (int row = this.lastCopiedRow + 1; row <= this.lastDataRow; row++) {
            String fit = checkRowFit(row, usedInBlock);
            if (fit.equals("yes")) {
              last = row;
              usedInBlock += this.parser.getRowHeight(row);
            }
            else {
              if (fit.equals("no")) {
                // rows that fit into one column, multiplied by the number of columns
                int lastFit = first + this.columns * (row - first) - 1;
                int end = lastFit < this.dataField.getEndRow() ? lastFit : this.dataField.getEndRow();

                for (int r = row; r <= end; r++) {
                  Boolean pageBreak = (Boolean)this.inCellSet.getPropertyValue(r, 0, PropertyDefine.GRID_PAGE_BREAK_ROW);

                  if ((pageBreak != null) && (pageBreak.booleanValue())) {
                    last = r;
                    break;
                  }
                  last = r;
                }

                break;
              }

              // A break flag on the first row is ignored, so the page still takes at least that
              // row.
              if ((fit.equals("pageBreak")) && (row != this.lastCopiedRow + 1)) {
                last = row - 1;
                break;
              }
              last = row;
              usedInBlock += this.parser.getRowHeight(row);
            }
          }

          int rowCount = last - first + 1;

          int perBlock;
          // Rows per block is rowCount / columns rounded up. For example, 14 rows in 3 blocks
          // gives 5, so the blocks hold 5, 5 and 4 rows.
          if (rowCount % this.columns == 0) {
            perBlock = rowCount / this.columns;
          } else perBlock = rowCount / this.columns + 1;

          for (int block = 1; block <= this.columns; block++) {
            if (block == 1) {
              // Block 1 copies whole rows and advances outRow and usedHeight. Later blocks write
              // cells into those same page rows, further to the right.
              for (int row = first; row < first + perBlock; row++) {
                this.operator.copyRowTo(row, page, this.outRow, true);

                addRowToPage(row);
              }
            }
            else {
              // Copies the row 0 column properties into this block's columns, shifted by the
              // source width.
              for (int col = 1; col < this.parser.getColCount(); col++) {
                int pageCol = col + (block - 1) * (this.parser.getColCount() - 1);
                this.operator.copyCellTo(0, col, page, 0, pageCol, true);
              }

              int headerOffset = 0;
              if (this.topHeaderField != null) {
                for (int row = this.topHeaderField.getStartRow(); row <= this.topHeaderField.getEndRow(); row++) {
                  // topHeaderRow is the page row where the top header began. The header is repeated in each
                  // block, shifted by its own width.
                  int pageRow = topHeaderRow + headerOffset;
                  for (int col = this.topHeaderField.getStartColumn(); col <= this.topHeaderField.getEndColumn(); col++) {
                    int pageCol = col + (block - 1) * (this.topHeaderField.getEndColumn() - this.topHeaderField.getStartColumn() + 1);

                    this.operator.copyCellTo(row, col, page, pageRow, pageCol, true);
                  }

                  headerOffset++;
                }

              }

              int blockStart = first + (block - 1) * perBlock;
              int blockEnd = blockStart + perBlock - 1;
              int end = blockEnd < last ? blockEnd : last;
              int dataOffset = 0;
              for (int row = blockStart; row <= end; row++) {
                // Data in later blocks starts at dataStartRow, the first data row of block 1.
                int pageRow = dataStartRow + dataOffset;
                for (int col = this.dataField.getStartColumn(); col <= this.dataField.getEndColumn(); col++) {
                  int pageCol = col + (block - 1) * (this.dataField.getEndColumn() - this.dataField.getStartColumn() + 1);

                  this.operator.copyCellTo(row, col, page, pageRow, pageCol, true);
                }

                // Unlike addRowToPage, this sets the cursor outright, so it ends on the last row
                // of the last non-empty block.
                this.lastCopiedRow = row;
                dataOffset++;
              }
            }

            // Cuts any merge that crosses from this block's last row into the next unplaced row.
            if (this.lastCopiedRow < this.parser.getRowCount() - 1)
              carryVerticalMerges(this.lastCopiedRow + 1, page, block);
          }
        }
      }
      else if (((Integer)pagerStyle).intValue() == PropertyDefine.CPS_ROWS.intValue())
      {
        Object rowsValue = this.parser.getPropertyValue(0, 0, PropertyDefine.GRID_ROWS_PER_PAGE);

        // Rows-per-page mode ignores the height budget. A value below 1 or missing also falls back
        // to 10.
        int rowsPerPage = 10;
        if ((rowsValue != null)) {
          try {
            rowsPerPage = Integer.parseInt(rowsValue.toString());
            if (rowsPerPage < 1)
              rowsPerPage = 10;
          }
          catch (Exception e) {
            // a non-numeric row count keeps the default
          }
        }
        int count = 0;
        for (int row = this.lastCopiedRow + 1; row <= this.lastDataRow; row++) {
          this.operator.copyRowTo(row, page, this.outRow, false);
          this.outRow += 1;
          if (this.lastCopiedRow < row)
            this.lastCopiedRow = row;
          if (this.parser.isRowVisible(row))
            count++;
          // Only visible rows count. The page ends after the Nth visible row unless that is the
          // last data row, and hidden rows after it go to the next page.
          if ((count == rowsPerPage) && (row < this.lastDataRow)) {
            carryVerticalMerges(row + 1, page, 1);
            break;
          }
        }
      }
      if (this.footerField != null) {
        for (int row = this.footerField.getStartRow(); row <= this.footerField.getEndRow(); row++) {
          this.operator.copyRowTo(row, page, this.outRow, true);
          this.outRow += 1;
        }
      }

      copyPageFooter(page);

      // Pages with no visible row after row 0 are dropped. With unlimited width a row page is
      // final; otherwise it becomes the input of layoutColumns.
      if (this.pageWidth == 999999999)
      {
        Parser p = new Parser(page);
        for (int row = 1; row < p.getRowCount(); row++) {
          if (p.isRowVisible(row)) {
            fillRowsOutsideData(page);
            markMergedRegions(page);
            this.pages.add(page);
            break;
          }
        }
      }
      else
      {
        // pageParser and pageOperator must point at this page, and lastCopiedCol must be reset,
        // before layoutColumns reads them.
        this.pageParser = new Parser(page);
        this.pageOperator = new Operator(page);
        this.lastCopiedCol = 0;
        Parser p = new Parser(page);
        for (int row = 1; row < p.getRowCount(); row++) {
          if (p.isRowVisible(row)) {
            fillRowsOutsideData(page);
            markMergedRegions(page);
            layoutColumns(page);
            break;
          }
        }
      }
    }

    // Restored in reverse, so for a merge cut on several pages the earliest record, which holds
    // the true original expression, value and heights, is applied last.
    for (int i = this.deferredMerges.size() - 1; i >= 0; i--) {
      MergedRowSpan span = (MergedRowSpan)this.deferredMerges.get(i);
      int row = span.startRow;
      while (row <= span.endRow) {
        this.operator.setMergedExp(row, span.col, span.mergeExp);

        if (span.value != null) {
          this.operator.setPropertyValue(row, span.col, PropertyDefine.GRID_DATA_VALUE, span.value);
        }

        if (span.rowH != null) {
          this.operator.setPropertyValue(row, 0, PropertyDefine.GRID_HEIGHT, new Integer(span.rowH[(row - span.startRow)]));
        }
        row++;
      }
    }
  }

  /**
   * Single-block version of checkRowFit. The height test comes before the visibility test.
   */
  private String checkPageRow(int row)
  {
    if (this.parser.getRowHeight(row) > this.pageHeight - this.usedHeight)
      return "no";
    Boolean pageBreak = (Boolean)this.inCellSet.getPropertyValue(row - 1, 0, PropertyDefine.GRID_PAGE_BREAK_ROW);
    if ((pageBreak != null) && (pageBreak.booleanValue())) return "pageBreak";
    if (!this.parser.isRowVisible(row)) return "invisible";
    return "yes";
  }

  private void copyPageFooter(CellSet page)
  {
    if (this.pageFooterField == null) {
      return;
    }
    int startRow = this.pageFooterField.getStartRow(); int endRow = this.pageFooterField.getEndRow();
    int tagRow = this.outRow;
    // outRow advances before each copy, so the footer starts below row tagRow, which receives the tags.
    for (int row = startRow; row <= endRow; row++) {
      // When the loop ends, outRow stays on the last footer row instead of the one after it. The
      // footer is the last thing written on the page.
      this.outRow += 1;
      this.operator.copyRowTo(row, page, this.outRow, true);
    }

    // The tag row gets no copied content, only these properties: hidden, of type CRT_PAGE_FOOTER.
    page.setPropertyValue(tagRow, 0, PropertyDefine.GRID_VISIBLE, new Boolean(false));

    page.setPropertyValue(tagRow, 0, PropertyDefine.GRID_ROW_TYPE, PropertyDefine.CRT_PAGE_FOOTER);
  }

  private String checkColFit(int col)
    throws Exception
  {
    if (this.pageParser.getColWidth(col) > this.pageWidth - this.usedWidth) {
      if (this.strictColumnFit) {
        throw new Exception("报表中第" + col + "列的宽度比给定纸张宽，无法分页!");
      }

      return "no";
    }
    // As with rows, the break flag is read from the previous column, in row 0.
    Boolean pageBreak = (Boolean)this.pageParser.getPropertyValue(0, col - 1, PropertyDefine.GRID_PAGE_BREAK_COL);

    if ((pageBreak != null) && (pageBreak.booleanValue())) return "pageBreak";
    if (!this.pageParser.isColVisible(col)) return "invisible";
    return "yes";
  }

  private void copyTitle(CellSet page)
  {
    if (this.titleField == null) {
      return;
    }
    int startRow = this.titleField.getStartRow();
    int endRow = this.titleField.getEndRow();
    for (int row = startRow; row <= endRow; row++) {
      this.operator.copyRowTo(row, page, this.outRow, true);
      addRowToPage(row);
    }
  }

  private void addColToPage(int col)
  {
    // Width comes from pageParser, so it must be pointing at the cell set being split.
    this.usedWidth += this.pageParser.getColWidth(col);
    this.outCol += 1;
    if (this.lastCopiedCol < col)
      this.lastCopiedCol = col;
  }

  private void copyTopHeader(CellSet page)
  {
    if (this.topHeaderField == null) return;
    int startRow = this.topHeaderField.getStartRow();
    int endRow = this.topHeaderField.getEndRow();
    for (int row = startRow; row <= endRow; row++) {
      this.operator.copyRowTo(row, page, this.outRow, true);

      addRowToPage(row);
    }
  }

  /**
   * Rewrites every merge on the page in the page's own coordinates, using each merged first cell's
   * spans. Column spans are clipped to the page's last column. For example, a first cell at (4,7)
   * spanning 5 columns on a page of columns 1..9 becomes "4,7-4,9".
   */
  private void markMergedRegions(CellSet page)
  {
    Parser p = new Parser(page);
    Operator op = new Operator(page);
    for (int row = 1; row < p.getRowCount(); row++) {
      for (int col = 1; col < p.getColCount(); col++) {
        if (p.isMergedFirstCell(row, col)) {
          int colSpan = p.getColSpan(row, col, true);

          int maxSpan = p.getColCount() - col;
          if (colSpan > maxSpan) colSpan = maxSpan;
          int rowSpan = p.getRowSpan(row, col, true);

          String mergeExp = row + "," + col + "-" + (row + rowSpan - 1) + "," + (col + colSpan - 1);

          for (int r = row; r < row + rowSpan; r++)
            for (int c = col; c < col + colSpan; c++)
              op.setMergedExp(r, c, mergeExp);
        }
      }
    }
  }

  private void layoutColumns(CellSet cs)
    throws Exception
  {
    // A cell set that fits the width and has no column break flag is added as one page without
    // copying.
    if (this.pageParser.getCellSetWidth() <= this.pageWidth) {
      int hasBreak = 0;
      for (int col = 1; col < cs.getColumn(); col++) {
        Boolean pageBreak = (Boolean)cs.getPropertyValue(0, col, PropertyDefine.GRID_PAGE_BREAK_COL);

        if ((pageBreak != null) && (pageBreak.booleanValue()))
        {
          hasBreak = 1; break;
        }
      }
      if (hasBreak == 0) {
        this.pages.add(cs);
        return;
      }
    }
    // Each pass builds one column page with all rows of cs. It starts with column 0 and the left
    // header, then adds columns until one does not fit or a break flag ends the page.
    while (this.lastCopiedCol != cs.getColumn() - 1) {
      CellSet page = new CellSet(cs.getRow(), 1);
      page.setNeedAdjust(false);
      this.pageOperator.copyColumnTo(0, page, 0, true);
      this.outCol = 1;
      this.usedWidth = 0;
      copyLeftHeader(cs, page);
      this.strictColumnFit = true;
      int first = this.lastCopiedCol + 1;
      for (int col = first; col < this.pageParser.getColCount(); col++) {
        String fit = checkColFit(col);
        if ((fit.equals("yes")) || ((fit.equals("pageBreak")) && (col == first))) {
          this.pageOperator.copyColumnTo(col, page, this.outCol, false);
          addColToPage(col);
          this.strictColumnFit = false; continue;
        }
        // Hidden columns are copied without adding width.
        if (fit.equals("invisible")) {
          this.pageOperator.copyColumnTo(col, page, this.outCol, false);
          this.outCol += 1;
          if (this.lastCopiedCol < col)
            this.lastCopiedCol = col;
        }
        else
        {
          carryHorizontalMerges(col, page);
          break;
        }
      }
      markMergedRegions(page);

      // Pages without any visible column after column 0 are dropped.
      Parser p = new Parser(page);
      for (int col = 1; col < p.getColCount(); col++)
        if (p.isColVisible(col)) {
          this.pages.add(page);
          break;
        }
    }
  }

  /**
   * Runs only for multi-block pages. Rows above the top header (or above the data field when there
   * is no top header) and rows below the data field are stretched across the full page width.
   * Field positions come from the page's own Parser.
   */
  private void fillRowsOutsideData(CellSet page)
  {
    Parser p = new Parser(page);
    if (this.columns < 2) return;
    int startRow = -1;
    int endRow = -1;
    Field field = p.getTopHeader();
    if (field != null) startRow = field.getStartRow();
    field = p.getDataField();
    if (startRow == -1) startRow = field.getStartRow();
    endRow = field.getEndRow();
    for (int row = 1; row < page.getRow(); row++)
      if ((row < startRow) || (row > endRow))
        fillSplitRow(page, row);
  }

  /**
   * Original state of one cut vertical merge column: rows startRow..endRow in col, its expression,
   * the start cell's value, and row heights, where rowH[i] belongs to row startRow + i.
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
