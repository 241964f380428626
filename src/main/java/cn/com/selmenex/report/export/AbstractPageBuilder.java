/*
 * Prepares a report cell grid for pagination and hands out finished pages with their page-number
 * tokens filled in. The constructor walks every data cell once, skipping non-first cells of merged
 * ranges. It rewrites the given CellSet in place: it hides flagged rows and columns, copies
 * page-break flags to header cells, lays out nested sub-reports, loads and scales pictures, and
 * grows rows, columns or font sizes to fit text. The helpers adjustCellSize and adjustTextHeight
 * write the new sizes into inCellSet through row 0 and column 0. Subclasses implement build, while
 * getPage and getPageCount read the page lists.
 */
package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Field;
import cn.com.selmenex.report.cell.Operator;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.util.ExpString;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.StringUtils;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.ImageIcon;

abstract class AbstractPageBuilder {
	/**页面宽度*/
    protected int pageWidth = 0;
    /**页面高度*/
    protected int pageHeight = 0;
    /**列数*/
    protected int columns = 1;
    /**外部子页的原始数据*/
    protected CellSet inCellSet;
    /**
     * 计算器
     */
    protected Parser parser;
    /**
     * 操作
     */
    protected Operator operator;
    /**
     * 按照高度和宽度计算后的页面集合
     */
    protected ArrayList pages;
    /**
     * 为预览用缓冲来提升性能的页面集合（页面级缓存）
     */
    protected ArrayList cachedPages;
    /**
     * 缓存已经做多过替换的页面索引集合（用于提高性能）
     */
    private ArrayList processedPages = new ArrayList();
    /**
     * 标志是否用于界面设计状态
     */
    public boolean isInEditor = false;
    /**
     * 分页策略是否开启页面级缓存
     */
    public boolean needCache = false;

    /**
     *
     * @param cs CellSet
     * @param pageWidth int
     * @param pageHeight int
     */
    public AbstractPageBuilder(CellSet cs, int pageWidth, int pageHeight) {
        this(cs, pageWidth, pageHeight, true);
    }

    /**
     *
     * @param cs CellSet
     * @param pageWidth int
     * @param pageHeight int
     */
    public AbstractPageBuilder(CellSet cs, int pageWidth, int pageHeight,
    		boolean isSubTread) {
        // The CellSet passed in is edited in place, not copied, so callers holding cs see the
        // hidden rows, new sizes and encoded images once construction ends.
        this.pageHeight = pageHeight;
        this.pageWidth = pageWidth;
        this.inCellSet = cs;
        this.parser = new Parser(cs);
        this.operator = new Operator(cs);
        pages = new ArrayList();
    	cachedPages = new ArrayList();
        //处理可变间距的行属性
        int rows = cs.getRow();
        int cols = cs.getColumn();
        // Index 0 in each direction holds row-level and column-level settings (GRID_HEIGHT on
        // column 0, GRID_WIDTH on row 0), so data loops start at 1. A flagged row or column is
        // hidden by clearing GRID_VISIBLE on its header cell.
        for (int row = 1; row < rows; row++) {
        	Object hide = cs.getPropertyValue(row, 0, PropertyDefine.GRID_HIDE_ROW);
        	if (hide != null && ((Boolean)hide).booleanValue()) {
        		cs.setPropertyValue(row, 0, PropertyDefine.GRID_VISIBLE, Boolean.FALSE);
        	}
        }
        //处理可变间距的列属性
        for (int col = 1; col < cols; col++) {
        	Object hide = cs.getPropertyValue(0, col, PropertyDefine.GRID_HIDE_COL);
        	if (hide != null && ((Boolean)hide).booleanValue()) {
        		cs.setPropertyValue(0, col, PropertyDefine.GRID_VISIBLE, Boolean.FALSE);
        	}
        }
        //进行拆分属性的特殊处理
        for (int row = 1; row < rows; row++) {
            for (int col = 1; col < cols; col++) {
            	// Only unmerged cells and the first cell of each merged range are processed, so a
            	// merged block is measured and adjusted once, through its first cell.
            	if(!parser.isMerged(row,col) || parser.isMergedFirstCell(row,col)){
					/*处理子报表*/
					Object value = cs.getPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE);
					// Any cell holding a nested CellSet is replaced by page 1 of a PageBuilder
					// built over it. If building fails, subSet still refers to the original, so
					// the unchanged CellSet is written back.
					if (value != null && value instanceof CellSet){
						CellSet subSet = (CellSet) value;
						try {
							subSet = new PageBuilder(subSet, 999999999, 999999999).getPage(1);
						} catch(Exception e){
							Logger.info("子报表在分页处理时遇到了问题：",e);
						}

						cs.setPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE, subSet);
					}

					//需要按换行调整行高的文本单元格
					Object wrap = cs.getPropertyValue(row, col,PropertyDefine.GRID_WORDWRAP);
					// Wrapped text cells grow in height before the type-specific steps below run.
					// A CAS_SHRINK cell is left alone here because the text branch further down
					// shrinks its font instead. The display value is preferred, and the raw data
					// value is used only when the display value is empty after trimming.
					if (wrap != null && ((Boolean) wrap)
							.booleanValue()
							&& ((Integer) cs
									.getPropertyValue(
											row,
											col,PropertyDefine.GRID_DATA_TYPE))
									.intValue() == PropertyDefine.CDT_TEXT
									.intValue()) {
						String content="";
						Object textValue = this.parser.getPropertyValue(row, col,PropertyDefine.GRID_DISPLAY_VALUE);
						if (textValue !=null && textValue instanceof String) {
							content = textValue.toString().trim();
						}
						if(content.length()==0){
							textValue = this.parser.getPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE);
							if (textValue !=null && textValue instanceof String) {
								content = textValue.toString().trim();
							}
						}
						if(content.length()>0){
							Integer fillstyle = (Integer) this.parser.getPropertyValue(row, col,PropertyDefine.GRID_ADJUST_SIZE);
							if( fillstyle.intValue()!=PropertyDefine.CAS_SHRINK.intValue()){
								adjustTextHeight(row,col,content);
							}
						}
					}

        			//分行置于表首属性
        			Object headProp = cs.getPropertyValue(row, col,PropertyDefine.GRID_PAGE_BREAK_ROW);
        			// A page-break flag on a merged range is recorded on the header cell of the
        			// range's last row (or last column below), while an unmerged cell marks its
        			// own row or column header.
        			if (headProp != null && ((Boolean)headProp).booleanValue()) {
        				if (parser.isMerged(row, col)) {
        					if (parser.isMergedFirstCell(row, col)) {
        						cs.setPropertyValue(parser.getMergedEndRow(row, col), 0, PropertyDefine.GRID_PAGE_BREAK_ROW, Boolean.TRUE);
        					}
        				} else {
        					cs.setPropertyValue(row, 0, PropertyDefine.GRID_PAGE_BREAK_ROW, Boolean.TRUE);
        				}
        			}
        			//分列置于表头属性
        			Object titleProp = cs.getPropertyValue(row, col,PropertyDefine.GRID_PAGE_BREAK_COL);
        			if (titleProp != null && ((Boolean)titleProp).booleanValue()) {
        				if (parser.isMerged(row, col)) {
        					if (parser.isMergedFirstCell(row, col)) {
        						cs.setPropertyValue(0, parser.getMergedEndCol(row, col), PropertyDefine.GRID_PAGE_BREAK_COL, Boolean.TRUE);
        					}
        				} else {
        					cs.setPropertyValue(0, col, PropertyDefine.GRID_PAGE_BREAK_COL, Boolean.TRUE);
        				}
        			}
        			//分行置于页眉
        			Object headerProp = cs.getPropertyValue(row, col,PropertyDefine.GRID_HIDE_ROW);
        			// A cell flagged GRID_HIDE_ROW hides its own row through the row header. For a
        			// merged range only the first cell acts, and it hides just the row it sits in,
        			// not every row of the range.
        			if (headerProp != null && ((Boolean)headerProp).booleanValue()) {
        				if (parser.isMerged(row, col)) {
        					if (parser.isMergedFirstCell(row, col)) {
        						cs.setPropertyValue(row, 0, PropertyDefine.GRID_VISIBLE, Boolean.FALSE);
        					}
        				} else {
        					cs.setPropertyValue(row, 0, PropertyDefine.GRID_VISIBLE, Boolean.FALSE);
        				}
        			}
        			//分列置于页脚
        			Object footerProp = cs.getPropertyValue(row, col,PropertyDefine.GRID_HIDE_COL);
        			if (footerProp != null && ((Boolean)footerProp).booleanValue()) {
        				if (parser.isMerged(row, col)) {
        					if (parser.isMergedFirstCell(row, col)) {
        						cs.setPropertyValue(0, col, PropertyDefine.GRID_VISIBLE, Boolean.FALSE);
        					}
        				} else {
        					cs.setPropertyValue(0, col, PropertyDefine.GRID_VISIBLE, Boolean.FALSE);
        				}
        			}
        			Integer type = (Integer)cs.getPropertyValue(row, col, PropertyDefine.GRID_DATA_TYPE);
        			//加载图片文件
        			if (type.intValue() == PropertyDefine.CDT_PIC_FILE.intValue()) {
        				Object content = cs.getPropertyValue(row,col,PropertyDefine.GRID_DATA_VALUE);
        				if (content != null && content instanceof String) {
        					File imageFile = new File(content.toString());
        					try {
        						InputStream is = null;
        						if (imageFile.exists()) {
        							is = new FileInputStream(imageFile);
        						} else {
        							is = getClass()
        							.getResourceAsStream(
        							"/cn/com/selmenex/report/ide/resources/app_logo.jpg");
        						}

        						cs.setPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE, TextUtils
        								.getStreamBytes(is));
        						is.close();

        					}catch (Exception ex) {
        					}

        				}
        			}

        			/*处理图片数据*/
        			if (type.intValue() == PropertyDefine.CDT_PIC_FILE.intValue()
        					|| type.intValue() == PropertyDefine.CDT_PIC_DB
        					.intValue()) {
        				Object imageData = this.parser.getPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE);
        				if (imageData instanceof byte[]) {
        					int maxWidth = this.parser.getMergedWidth(row, col,false);
        					int maxHeight = this.parser.getMergedHeight(row, col,false);
        					ImageIcon icon = new ImageIcon((byte[]) imageData);
        					Image image = icon.getImage();
        					int w = image.getWidth(null);
        					int h = image.getHeight(null);
        					// Nothing changes when the image already fits the merged cell area.
        					// CAS_EXTEND grows columns and rows to the image size, CAS_SHRINK
        					// redraws it smaller, and any other fill mode keeps the image as is.
        					if (w > maxWidth || h > maxHeight) {
        						Object fill = this.parser.getPropertyValue(row,col, PropertyDefine.GRID_ADJUST_SIZE);
        						if (((Integer) fill).intValue() == PropertyDefine.CAS_EXTEND.intValue()) {
        							adjustCellSize(row, col, w, h);
        						} else if (((Integer) fill).intValue() == PropertyDefine.CAS_SHRINK.intValue()) {
        							int targetWidth = maxWidth;
        							int targetHeight = maxHeight;
        							// When both sides overflow, the smaller ratio keeps the
        							// aspect: a 200x200 image in a 100x50 cell gives ratios 0.5
        							// and 0.25, so 0.25 is used and the result is 50x50.
        							if (w > maxWidth && h > maxHeight) {
        								double ratiolx = (double) maxWidth / w;
        								double ratioly = (double) maxHeight / h;
        								double ratio;
        								if (ratiolx < ratioly) {
        									ratio = ratiolx;
        								} else {
        									ratio = ratioly;
        								}
        								targetWidth = (int) (w * ratio);
        								targetHeight = (int) (h * ratio);
        							} else if (w > maxWidth) {
        								targetWidth = maxWidth;
        								targetHeight = (int) ((double)(h * maxWidth) / w);
        							} else if (h > maxHeight) {
        								targetHeight = maxHeight;
        								targetWidth = (int) ((double)(w * maxHeight) / h);
        							}
        							try {
        								// The scaled copy is drawn into a new RGB buffer, and its
        								// JPEG bytes overwrite the cell's data value, so later
        								// reads get the smaller image.
        								BufferedImage subImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        								Graphics subG = subImage.getGraphics();
        								subG.drawImage(image, 0, 0, targetWidth, targetHeight, null);
        								cs.setPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE, encodeJpeg(subImage));
        							} catch (Exception e) {
        								e.printStackTrace();
        							}
        						}
        					}
        				}
        			} else if (type.intValue() == PropertyDefine.CDT_SUBREPORT
        					.intValue()) {
        				Object subValue = this.parser.getPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE);
        				if (subValue instanceof CellSet) {
        					CellSet subCellSet = (CellSet) subValue;
        					// GRID_COLUMNS on the sub-report's cell (0,0) gives its column count.
        					// A missing or non-numeric value leaves 1, and only a value above 1
        					// triggers a re-layout through the four-argument PageBuilder, whose
        					// page 1 then replaces the cell value.
        					int breakCount = 1;
        					try {
        						breakCount = Integer.parseInt(subCellSet.getPropertyValue(0,0, PropertyDefine.GRID_COLUMNS).toString());
        					} catch (Exception e) {

        					}
        					if (breakCount > 1) {
        						try {

    								subCellSet = new PageBuilder(subCellSet,
    										999999999, 999999999,breakCount).getPage(1);
    								//改变原始的CellSet
        							cs.setPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE, subCellSet);
        						} catch (Exception e) {
        							Logger.error(e.getMessage(),e);
        						}
        					}
        					int maxWidth = this.parser.getMergedWidth(row, col, false);
        					int maxHeight = this.parser.getMergedHeight(row, col, false);
        					Parser subParser = new Parser(subCellSet);
        					int w = subParser.getCellSetWidth();
        					int h = subParser.getCellSetHeight();
        					//该子报表超出了父报表单元格的宽度或高度
        					if (w > maxWidth || h > maxHeight) {
        						//根据填充规则伸展单元格或凑缩子报表
        						Object fill = this.parser.getPropertyValue(
        								row,
        								col,PropertyDefine.GRID_ADJUST_SIZE);
        						if (((Integer) fill).intValue() == PropertyDefine.CAS_EXTEND
        								.intValue()) {
        							//同步调整列宽
        							adjustCellSize(row, col, w, h);
        						} else if (((Integer) fill).intValue() == PropertyDefine.CAS_SHRINK
        								.intValue()) {
        							//调整子报表内单元格行高
        							if (h > maxHeight) {
        								int subRows = subParser.getRowCount();
        								for (int r = 1; r < subRows; r++) {
        									if (subParser.isRowVisible(r)) {
        										//缩短行高
        										int rowHeight = subParser.getRowHeight(r);
        										// For example, a 30-high row in a 200-high
        										// sub-report fitted into a 100-high cell becomes
        										// 30*100/200 = 15. Integer division rounds each row
        										// down.
        										int targetHeight = rowHeight * maxHeight / h;
        										subCellSet.setPropertyValue(r, 0,PropertyDefine.GRID_HEIGHT, new Float(targetHeight));
        									}
        								}
        							}
        							//调整子报表内单元格列宽
        							if (w > maxWidth) {
        								int subCols = subParser.getColCount();
        								for (int c = 1; c < subCols; c++) {
        									if (subParser.isColVisible(c)) {
        										int coltWidth = subParser.getColWidth(c);
        										int targetWidth = coltWidth * maxWidth / w;
        										subCellSet.setPropertyValue(0, c,PropertyDefine.GRID_WIDTH, new Float(targetWidth));
        									}
        								}
        							}
        						}
        					}
        				}
        			} else if (type.intValue() == PropertyDefine.CDT_TEXT
        					.intValue()) {
        				// Unlike the wrap step above, this branch accepts any non-null value
        				// through toString, not only strings.
        				String content="";
        				Object textValue = this.parser.getPropertyValue(row, col,PropertyDefine.GRID_DISPLAY_VALUE);
        				if (textValue !=null) {
        					content = textValue.toString().trim();
        				}
        				if(content.length()==0){
        					textValue = this.parser.getPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE);
        					if(textValue!=null){
        						content = textValue.toString().trim();
        					}
        				}

        				if(content.length()>0){
    						// A small throwaway image supplies a Graphics for measuring with the
    						// cell's font, and the whole trimmed text is measured as one line.
    						FontMetrics fm = new BufferedImage(10,10,BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(createCellFont(parser,row,col));

    						int stringWidth = fm.stringWidth(content);
                    		int margin = ((Integer)parser.getPropertyValue(row,col,PropertyDefine.GRID_INDENT)).intValue();
                    		int alignh = ((Integer)parser.getPropertyValue(row,col,PropertyDefine.GRID_ALIGN)).intValue();
                    		// The indent is counted once for other alignments and twice for
                    		// centred text.
                    		if(alignh == PropertyDefine.CA_CENTER.intValue()){
                    			margin= margin * 2;

                    		}
        					int height = parser.getMergedHeight(row, col, false);

        					Object fill = this.parser.getPropertyValue(row,col, PropertyDefine.GRID_ADJUST_SIZE);
        					// CAS_EXTEND passes the current merged height, so adjustCellSize can
        					// only widen columns here. For example, text 120 wide with indent 4
        					// centred needs 120 + 8 + 4 = 132.
        					if (((Integer) fill).intValue() == PropertyDefine.CAS_EXTEND.intValue()) {
        						//同步调整列宽
        						adjustCellSize(row, col, stringWidth+margin+4, height);
        					}else if (((Integer) fill).intValue() == PropertyDefine.CAS_SHRINK.intValue()) {
        						int fontHeight=fm.getAscent()+fm.getDescent()+fm.getLeading();
        						int maxHeight = this.parser.getMergedHeight(row,col,  false);
        						int maxWidth = this.parser.getMergedWidth(row, col, false);
        						int mWidth =maxWidth;
        						int sWidth =stringWidth+margin+4;
						        // wrap is the property 307 flag read earlier for this cell. When it
						        // is set, areas are compared instead of widths: cell height times
						        // width against (line height + 3) times text width.
						        if (wrap!=null && ((Boolean)wrap).booleanValue()){
						        	mWidth=maxHeight * maxWidth;
							        sWidth =(fontHeight+3)*(stringWidth+margin+4);
						        }
        						//缩小字号
        						if (sWidth > mWidth){
        							 int min_px = 0;
									 Object fontsizeobj = this.parser.getPropertyValue(row,col,PropertyDefine.GRID_TEXT_SIZE);
									 Integer sizei = 13;
									 if (fontsizeobj != null){
									 	sizei = Integer.parseInt(fontsizeobj.toString());
									 }
									 int targetSize = sizei.intValue();
									 if (sWidth > 0){
									 	targetSize = min_px + (int)Math.floor((targetSize - min_px) * mWidth / sWidth);
									 }
        							 this.parser.setPropertyValue(row,col,PropertyDefine.GRID_TEXT_SIZE,new Integer(targetSize));
        						}
        					}
        				}

        			}
            	}
            }
        }
        // The two-argument constructor passes true, so this step runs by default. Cells with
        // GRID_LEAN_LINE above 1 and string or empty data are drawn by LeanLine onto an RGB image
        // of the merged size, and the JPEG bytes go into GRID_DISPLAY_VALUE while GRID_DATA_VALUE
        // stays as is. A zero width or height is skipped because BufferedImage rejects zero
        // dimensions.
        if(isSubTread){
	        //进行合并属性的特殊处理
	        for (int row = 1; row < rows; row++) {
	            for (int col = 1; col < cols; col++) {
	            	if( parser.isMerged(row, col) && !parser.isMergedFirstCell(row, col)){
	            		continue;
	            	}
	            	Object span = cs.getPropertyValue(row, col, PropertyDefine.GRID_LEAN_LINE);
	                if(span!=null&&((Integer)span).intValue()>1){
		                 Object dataObj = this.parser.getPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE);
		                 if (dataObj instanceof String || dataObj == null) {
		                     //当前合并单元格的宽度和高度
		                	 int fw = this.parser.getMergedWidth(row, col,false);
		                	 int fh = this.parser.getMergedHeight(row, col, false);
		                	 if(fw!=0&&fh!=0){
			                     BufferedImage bi = new BufferedImage(fw, fh,
			                                                          BufferedImage.TYPE_INT_RGB);
			                     LeanLine leanline = new LeanLine(parser, row, col);
			                     leanline.draw(bi.getGraphics(), 0, 0, fw, fh);
			                     try {
			                         this.inCellSet.setPropertyValue(row,
	                        		 col,PropertyDefine.GRID_DISPLAY_VALUE,
				                                 encodeJpeg(bi));
				                 } catch (Exception e) {
				                	 e.printStackTrace();
			                     }
		                	 }
		                 }
	                }
	            }
	        }
        }
    }

    /**
     * Left to subclasses; in this class pages and cachedPages are only created empty and then read
     * by getPage and getPageCount.
     */
    abstract void build() throws Exception;
    /**
     * @param row
     * @param col
     * @param w
     * @param h
     */
    private void adjustCellSize(int row, int col, int w, int h) {
    	//同步调整列宽和行高
    	int maxWidth = parser.getMergedWidth(row, col, false);
    	int maxHeight = parser.getMergedHeight(row, col, false);
    	// Grows only, never shrinks. For a merged range the shortfall is split evenly and rounded
    	// up over the span: needing 250 in a 200-wide block of 3 columns adds ceil(50/3) = 17 to
    	// each visible column, and hidden columns keep their width.
    	if (w > maxWidth) {
    		if (parser.isMerged(row, col)) {
				int colDelta = (int)Math.ceil((double) (w - maxWidth) / parser.getColSpan(row, col, false));
				int startCol = parser.getMergedStartCol(row, col);
				int endCol = parser.getMergedEndCol(row, col);
				for (int c = startCol; c <= endCol; c++) {
					if (parser.isColVisible(c)) {
						int colWidth = parser.getColWidth(c);
						colWidth += colDelta;
						inCellSet.setPropertyValue(0, c, PropertyDefine.GRID_WIDTH,	new Float(colWidth));
					}
				}
			} else {
				// An unmerged cell's whole column is set to the requested width, so other cells in
				// that column widen too.
				inCellSet.setPropertyValue(0, col, PropertyDefine.GRID_WIDTH,	new Float(w));
			}
    	}
    	if (h > maxHeight) {
    		if (parser.isMerged(row, col)) {
				int rowDelta = (int)Math.ceil((double) (h - maxHeight) / parser.getRowSpan(row, col, false));
				int startRow = parser.getMergedStartRow(row, col);
				int endRow = parser.getMergedEndRow(row, col);
				for (int r = startRow; r <= endRow; r++) {
					if (parser.isRowVisible(r)) {
						int rowHeight = parser.getRowHeight(r);
						rowHeight += rowDelta;
						inCellSet.setPropertyValue(r, 0, PropertyDefine.GRID_HEIGHT, new Float(rowHeight));
					}
				}
			} else {
				inCellSet.setPropertyValue(row, 0, PropertyDefine.GRID_HEIGHT, new Float(h));
			}
    	}

    }
    /**
     * Measures the text against the merged width minus the indent on both sides, then takes line
     * height times the number of lines from TextUtils.wrapString, plus 5. For example, 3 lines of
     * 16 give 53; in a 40-high block of 2 rows each visible row gains ceil(13/2) = 7. Rows are
     * only grown.
     */
    private void adjustTextHeight(int row, int col, String  content) {
    	if(content.trim().length()==0){
			return;
		}
    	if(parser.isMerged(row,col) && !parser.isMergedFirstCell(row,col)){
			return;
		}

    	int maxWidth=parser.getMergedWidth(row,col, false)-((Integer)parser.getPropertyValue(row,col,PropertyDefine.GRID_INDENT)).intValue()*2;
		FontMetrics fm = new BufferedImage(10,10,BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(createCellFont(parser,row,col));
		ArrayList list = TextUtils.wrapString(content,fm, maxWidth);
		int hs=(fm.getAscent()+fm.getDescent()+fm.getLeading())*list.size()+5;
		int maxHeight = this.parser.getMergedHeight(row, col, false);

    	if(maxHeight<hs){
    		if (parser.isMerged(row, col)) {
				int rowDelta = (int)Math.ceil((double) (hs - maxHeight) / parser.getRowSpan(row, col, false));
				int startRow = parser.getMergedStartRow(row, col);
				int endRow = parser.getMergedEndRow(row, col);
				for (int r = startRow; r <= endRow; r++) {
					if (parser.isRowVisible(r)) {
						int rowHeight = parser.getRowHeight(r);
						rowHeight += rowDelta;
						inCellSet.setPropertyValue(r, 0,
								PropertyDefine.GRID_HEIGHT, new Float(
										rowHeight));
					}
				}
			} else {
				inCellSet.setPropertyValue(row, 0,
						PropertyDefine.GRID_HEIGHT, new Float(hs));
			}
    	}
    }
    /**
     * 置换页码标记
     * @param cs CellSet
     * @param f TitleField
     * @param pageIndex int
     */
    private void replacePageTokens(Field f, CellSet cs, int pageIndex) {
        // A null field means the page has no such area. Rows startRow through endRow inclusive are
        // scanned across every data column, and only String values are rewritten. The total comes
        // from getPageCount, so it reads cachedPages when needCache is set.
        if (f == null) {
            return;
        }
        int startRow = f.getStartRow();
        int endRow = f.getEndRow();
        int pages = getPageCount();
        for (int row = startRow; row <= endRow; row++) {
            for (int col = 1; col < cs.getColumn(); col++) {
                Object obj = cs.getPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE);
                if (obj != null && obj instanceof String) {
                    String value = (String) obj;
                    value = ExpString.replace(value, "{page_cn}",
                                             StringUtils.toChinese(pageIndex,
                            true, false), 19);
                    value = ExpString.replace(value, "{pages_cn}",
                                             StringUtils.toChinese(pages,
                            true, false), 19);
                    value = ExpString.replace(value, "{page}",
                                              String.valueOf(pageIndex), 19);
                    value = ExpString.replace(value, "{pages}",
                                              String.valueOf(pages), 19);
                    cs.setPropertyValue(row, col,PropertyDefine.GRID_DATA_VALUE, value);
                }
            }
        }
    }

    /**
     * 创建单元格字体
     * @return Font
     */
    static Font createCellFont(Parser parser, int row, int col) {
        // Both text measurements in this class use this font, so widths and wrapped heights agree.
        // The face falls back to a fixed default name and the size to 13. Style flags add up, so
        // bold plus italic gives Font.BOLD + Font.ITALIC = 3.
        Object fontName = parser.getPropertyValue(
                row,
                col,PropertyDefine.GRID_TEXT_FACE);
        String tempFontName = "\u5b8b\u4f53";
        if (fontName != null) {
            tempFontName = fontName.toString();
        }
        Object fontSize = parser.getPropertyValue(
                row,
                col,PropertyDefine.GRID_TEXT_SIZE);
        Integer size = 13;
        if (fontSize != null) {
            size = Integer.parseInt(fontSize.toString());
        }
        int style = Font.PLAIN;
        Object bold = parser.getPropertyValue(
                row,
                col,
                PropertyDefine.GRID_TEXT_BOLD);
        if (bold != null && ((Boolean) bold).booleanValue()){
            style += Font.BOLD;
        }
        Object italic = parser.getPropertyValue(
                row,
                col,
                PropertyDefine.GRID_TEXT_ITALIC);
        if (italic != null && ((Boolean) italic).booleanValue()){
            style += Font.ITALIC;
        }
        return new Font(tempFontName, style, size.intValue());
    }

    /**
     * Encodes through the com.sun JPEG codec at quality 1 with dots-per-inch density and returns
     * the bytes collected in memory.
     */
    private byte[] encodeJpeg(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JPEGImageEncoder jpgec = JPEGCodec.createJPEGEncoder(out);
		JPEGEncodeParam jpgep = jpgec.getDefaultJPEGEncodeParam(img);
		jpgep.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_DOTS_INCH);
		jpgep.setQuality(1f,true);
		jpgec.encode(img,jpgep);
		return out.toByteArray();
	}

    /**
     * Uses no page-number offset, so index i prints as page i + 1.
     */
    protected CellSet getPage(int i) throws Exception {
		return getPage(i,0);
	}

    /**
     * i is a zero-based index into pages, while the printed number is i + 1 + nthPage; for example
     * i = 0 and nthPage = 5 prints 6. In editor mode the page is returned with its tokens
     * untouched. Otherwise tokens are replaced once per index, recorded in processedPages as a
     * string, unless needCache forces replacement on every call.
     */
    protected CellSet getPage(int i, int nthPage) throws Exception {
		CellSet cs = null;
		cs = (CellSet) pages.get(i);
		if (isInEditor) {
			return cs;
		} else {
			if (needCache || !processedPages.contains(String.valueOf(i))) {
				Parser sparser = new Parser(cs);
				replacePageTokens(sparser.getPageHeader(), cs, i + 1 + nthPage);
				replacePageTokens(sparser.getTitleField(), cs, i + 1 + nthPage);
				replacePageTokens(sparser.getFooterField(), cs, i + 1 + nthPage);
				replacePageTokens(sparser.getPageFooter(), cs, i + 1 + nthPage);
				processedPages.add(String.valueOf(i));
			}
			return cs;
		}
	}
    /**
     * Counts cachedPages when the page cache is on and pages otherwise, even though getPage always
     * reads from pages.
     */
    protected int getPageCount() {
		if (needCache) {
			return cachedPages.size();
		} else {
			return pages.size();
		}
	}

    /**
     * Overwrites the column count, which starts at 1.
     */
    protected void setColumns(int columns) {
		this.columns = columns;
	}


}
