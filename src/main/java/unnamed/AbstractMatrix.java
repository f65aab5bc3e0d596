/*
 * Gives a boolean matrix its stored dimensions, a clear operation that writes false, and a
 * size-checked copy from another matrix of the same rows and columns.
 */
package unnamed;

public abstract class AbstractMatrix implements ReshapeMatrix
{
	public int	rows;
	public int	columns;

	public void clear(int x, int y)
	{
		setValue(x, y, false);
	}

	@Override
	public int getColumns()
	{
		return columns;
	}

	@Override
	public int getRows()
	{
		return rows;
	}

	/**
	 * Copies every cell through getAt and setAt, row by row. Both sizes are checked before the
	 * loop, so a mismatch throws before any cell is written.
	 */
	public void copyFrom(AbstractMatrix other)
	{
		if(other.rows != rows)
		{
			throw new IllegalArgumentException("Unexpected number of rows.");
		}
		else if(other.columns != columns)
		{
			throw new IllegalArgumentException("Unexpected number of columns.");
		}

		for(int row = 0; row < other.rows; row++)
		{
			for(int column = 0; column < other.columns; column++)
			{
				setAt(row, column, other.getAt(row, column));
			}
		}
	}

	public abstract void setValue(int row, int column, boolean value);
}
