/*
 * Holds a decimal number as a BigDecimal together with a text form, built either from a float with
 * trailing zeros trimmed or from a string that must parse, and offers double, float, int and long
 * views of it. Equality and hashing both compare float bit patterns, so two values that round to
 * the same float are equal.
 */
package unnamed;

import java.io.IOException;
import java.math.BigDecimal;

public class PdfFloat extends PdfNumber
{
	public BigDecimal value;
	public String text;

	// Strips trailing zeros after the decimal point, keeping at least ".0"
	public static String trimZeros(String value)
	{
		String result=value;
		// Example: "1.500" becomes "1.5", "2.0" is kept, and a string with no '.' comes back
		// unchanged.
		if(result.indexOf('.')>-1 && !result.endsWith(".0"))
		{
			while(result.endsWith("0") && !result.endsWith(".0"))
				result=result.substring(0,result.length()-1);
		}
		return result;
	}

	public PdfFloat(float value)
	{
		// String.valueOf gives the float's short decimal form, so 0.1f is stored as 0.1 rather
		// than its full binary expansion.
		this.value = new BigDecimal(String.valueOf(value));
		text = this.value.toPlainString();
		text = trimZeros(text);
	}


	public PdfFloat(String aFloat) throws IOException
	{
		try
		{
			// The text is kept exactly as given, untrimmed, and parse failures surface as
			// IOException.
			text=aFloat;
			value = new BigDecimal ( text );
		}
		catch( NumberFormatException e )
		{
			throw new IOException( "Error expected floating point number actual='" + aFloat +"'", e );
		}
	}


	@Override
	public double getValue()
	{
		return value.doubleValue();
	}


	@Override
	public boolean equals( Object o )
	{
		return o instanceof PdfFloat && Float.floatToIntBits(((PdfFloat)o).value.floatValue()) == Float.floatToIntBits(value.floatValue());
	}


	@Override
	public float floatValue()
	{
		return value.floatValue();
	}


	@Override
	public int hashCode()
	{
		return Float.floatToIntBits(value.floatValue());
	}


	public int k()
	{
		return value.intValue();
	}


	public long longValue()
	{
		return value.longValue();
	}


	@Override
	public String toString()
	{
		return "COSFloat{" + text + "}";
	}
}
