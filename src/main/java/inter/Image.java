/*
 * Contract for images with a read step and a write step taking a bits value; either may throw any
 * Exception.
 */
package inter;

public interface Image 
{
	public void read() throws Exception;
	public void write(int bits) throws Exception;
}
