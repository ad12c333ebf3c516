/*
 * Holds a label, a list of items and a string value.
 */
package workflow2;

import java.util.ArrayList;

public class Descriptor
{
    public String label;
    public ArrayList items;

    public String value;
}
