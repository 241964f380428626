/*
 * Base node of an expression tree, with optional left and right children, an operator priority,
 * and calculate and getExp supplied by subclasses. The priority constants rank operators from
 * assignment (0) up to plain numbers (15), and operators that share a level alias the same value.
 * setInBrackets raises priority in steps of PRI_BRK, and optimize folds constant subtrees
 * bottom-up into Constant nodes.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.core.function.DSGroup;
import cn.com.selmenex.report.core.function.DSScope;
import cn.com.selmenex.report.core.function.Move;

public abstract class Unit{
  public static final int PRI_ASS = 0;

  public static final int PRI_CON = 1;

  public static final int PRI_TO = PRI_CON;

  public static final int PRI_LINK = 1;

  public static final int PRI_OR = 2;

  public static final int PRI_AND = 3;

  public static final int PRI_BOR = 4;

  public static final int PRI_BXOR = 5;

  public static final int PRI_BAND = 6;

  public static final int PRI_IN = 7;

  public static final int PRI_EQ = PRI_IN;

  public static final int PRI_NEQ = PRI_IN;

  public static final int PRI_GT = 8;

  public static final int PRI_SL = PRI_GT;

  public static final int PRI_NGT = PRI_GT;

  public static final int PRI_NSL = PRI_GT;

  public static final int PRI_LIKE = PRI_GT;

  public static final int PRI_SHIFT = 9;

  public static final int PRI_ADD = 10;

  public static final int PRI_SUB = PRI_ADD;

  public static final int PRI_MUL = 11;

  public static final int PRI_DIV = PRI_MUL;

  public static final int PRI_MOD = PRI_MUL;

  public static final int PRI_NEW = 12;

  public static final int PRI_NOT = 13;

  public static final int PRI_ADR = PRI_NOT;

  public static final int PRI_PRF = 14;

  public static final int PRI_SUF = PRI_PRF;

  public static final int PRI_NUM = 15;

  /**
   * PRI_BRK is one above the highest level, so any bracketed node outranks every unbracketed one.
   */
  public static final int PRI_BRK = PRI_NUM + 1;

  protected int priority = PRI_NUM;

  protected Unit left;

  protected Unit right;

  protected Unit(){
  }

  public abstract Object calculate();

  protected boolean canOptimized(){
    return true;
  }

  public abstract String getExp();

  public Unit getLeft(){
    return left;
  }

  public int getPriority(){
    return priority;
  }

  public Unit getRight(){
    return right;
  }

  public boolean isComplicated(){
    // Because && binds tighter than ||, being a DSScope or a Move is enough on its own. A DSGroup
    // counts only when it has a non-null third parameter.
    if (this instanceof DSScope || this instanceof Move || this instanceof DSGroup
        && ((DSGroup) this).paramList.size() > 2 && ((DSGroup) this).paramList.get(2) != null){
      return true;
    }
    else if (left != null){
      return left.isComplicated();
    }
    else if (right != null){
      return right.isComplicated();
    }
    else{
      return false;
    }
  }

  protected boolean isExtended(){
    // The base answer is true only when a child reports true, so a node without children gives
    // false unless a subclass overrides this.
    if (left != null && left.isExtended()){
      return true;
    }
    else if (right != null && right.isExtended()){
      return true;
    }
    else{
      return false;
    }
  }

  public boolean isOperator(){
    return false;
  }

  protected Unit optimize(){
    boolean leftConstant = true;
    boolean rightConstant = true;
    // Children are optimized first and replaced in place, so folding works from the leaves up.
    if (left != null){
      left = left.optimize();
      if (!(left instanceof Constant))
        leftConstant = false;
    }
    if (right != null){
      right = right.optimize();
      if (!(right instanceof Constant))
        rightConstant = false;
    }
    // A missing child counts as constant, so a node with no children is folded into a Constant
    // unless canOptimized returns false.
    if (leftConstant && rightConstant && canOptimized()){
      Object result = calculate();
      return new Constant(result);
    }
    else
      return this;
  }

  public void setInBrackets(int i){
    // For example, PRI_ADD 10 becomes 26 after setInBrackets(1) and 42 after two nested calls.
    priority += i * PRI_BRK;
  }

  public void setLeft(Unit left){
    this.left = left;
  }

  public void setRight(Unit right){
    this.right = right;
  }
}
