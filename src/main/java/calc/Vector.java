/*
 * Two-dimensional vector stored as x,y parts, built from a length and a compass-style angle in
 * degrees (0 along +y, 90 along +x), with sum and difference returned as new vectors.
 */
package calc;

public class Vector {

	double x,y;
	
	public Vector(double module, double phase_deg)
	{
		double rad=Math.toRadians(phase_deg);
		x = Math.sin(rad)*module;
		y = Math.cos(rad)*module;
	}
	
	Vector()
	{
		x=0;
		y=0;
	}
	
	public double module()
	{
		return Math.sqrt((x*x) + (y*y));
	}
	
	public double phase()
	{
		// atan2(x, y) gives -180..180 and % keeps the sign, so phase stays in that range rather
		// than 0..360.
		return Math.toDegrees(Math.atan2(x, y)) % 360;
	}
	
	public Vector sum (Vector b)
	{
		Vector c = new Vector();
		c.x = this.x + b.x;
		c.y = this.y + b.y;
		return c;
	}
	
	public Vector sub (Vector b)
	{
		Vector c = new Vector();
		c.x = this.x - b.x;
		c.y = this.y - b.y;
		return c;
	}
}
