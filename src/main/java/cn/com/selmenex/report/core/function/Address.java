/*
 * Position operator, which takes only a right operand. It evaluates that operand to a cell and
 * returns the 1-based index of the extended head cell that the current cell falls under, checking
 * left heads before top heads. It raises ReportError when the operand's source is not a head of
 * the current cell's source.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

import java.util.List;

public class Address extends FunctionUnit{
  public Address(){
    priority = PRI_ADR;
  }

  private Object positionOf(CellExt search){
    CellExt current = cs.getCurrent();
    CellExt source = search.getSource();
    CellExt currentSrc = current.getSource();
    // If a source is both a left head and a top head, only the left-head branch is tried.
    if (source.isLeftHeadOf(currentSrc)){
      CellExt leftHead = current.getLeftHead(source);
      CellExt heads[] = leftHead.getExtCells();
      if (heads == null)
        return null;
      // For example, if the current cell lies under the second of three extended heads, the result
      // is 2. When no head matches, control falls through to the error below.
      for (int i = 0; i < heads.length; i++){
        if (heads[i].isLeftHeadOf(current))
          return ConvertData.getInteger(i + 1);
      }
    }
    else if (source.isTopHeadOf(currentSrc)){
      CellExt topHead = current.getTopHead(source);
      CellExt heads[] = topHead.getExtCells();
      if (heads == null)
        return null;
      for (int i = 0; i < heads.length; i++){
        if (heads[i].isTopHeadOf(current))
          return ConvertData.getInteger(i + 1);
      }
    }
    throw new ReportError(source.getSourceId() + "不是" + current.getSourceId() + "的顶格");
  }

  public Object calculate(){
    if (left != null)
      throw new ReportError("位置操作不能有左操作数");
    if (right == null)
      throw new ReportError("位置操作缺少右操作数");
    Object obj = right.calculate();
    if (obj instanceof CSVar)
      return positionOf(((CSVar) obj).getSource());
    else if (obj instanceof List){
      List list = (List) obj;
      if (list.size() > 0){
        // Only the first cell in a list is used, and an empty list gives null rather than an
        // error.
        obj = list.get(0);
        if (obj instanceof CellExt)
          return positionOf((CellExt) obj);
        else
          throw new ReportError("位置操作的右操作数应为单元格");
      }
      else
        return null;
    }
    else
      throw new ReportError("位置操作的右操作数应为单元格");
  }

  public String getExp(){
    // Unlike most getExp methods, this one returns the computed position as text and not the
    // expression.
    Object value = calculate();
    if (value == null)
      return null;
    else
      return value.toString();
  }
}
