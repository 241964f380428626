package cn.com.selmenex.report.cell;

/**
 * The base CellSet extends: CellPropertyTable under the name CellSet uses.
 */
class BaseCellSet extends CellPropertyTable
{
}
