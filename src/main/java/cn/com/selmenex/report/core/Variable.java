package cn.com.selmenex.report.core;

/**
 * Source of a value whose lookup depends on a boolean flag.
 */
public interface Variable{
  public Object getValue(boolean pos);
}
