/*
 * Contract for something with a type byte, a name, a width, a height and a kill operation.
 */
package unnamed;

public interface Entity
{
	byte getType();
	
	String getName();
	
	int getWidth();

	int getHeight();
	
	void kill();
}
