/*
 * Holds four two-dimensional string tables as public fields, with no logic of its own.
 */
package unnamed;

public final class StringTables
{
    public String[][] labelTable;
    public String[][] textTable;
    public String[][] optionTable;
    public String[][] extraTable;
}
