/*
 * Loads money entries from one of two text resources into parallel arrays indexed by entry, with
 * count as their shared length; clear drops them all.
 */
package unnamed;

public final class MoneyTable {
   public TextResource textFile = null;
   public String[] names;
   public String[] descriptions;
   public int[] amounts;
   public int[] rates;
   public int[] bonuses;
   public int count;

   public final void clear() {
      this.names = null;
      this.descriptions = null;
      this.amounts = null;
      this.rates = null;
      this.bonuses = null;
      this.count = 0;
   }

   public final void load(int table) {
      if (table == 0) {
         this.textFile = new TextResource("/res/UI/Money.txt");
      } else {
         this.textFile = new TextResource("/res/UI/Money1.txt");
      }

      // Num gives the row count, and row i sits under key i as name, description, amount, rate and
      // bonus, separated by commas. A missing key or field, or a non-numeric number, makes the
      // load throw.
      int num = Integer.parseInt(this.textFile.getString("Num"));
      this.count = num;
      this.names = new String[num];
      this.descriptions = new String[num];
      this.amounts = new int[num];
      this.rates = new int[num];
      this.bonuses = new int[num];

      for(int i = 0; i < num; ++i) {
         String[] fields = this.textFile.getStringArray(Integer.toString(i));
         this.names[i] = fields[0];
         this.descriptions[i] = fields[1];
         this.amounts[i] = Integer.parseInt(fields[2]);
         this.rates[i] = Integer.parseInt(fields[3]);
         this.bonuses[i] = Integer.parseInt(fields[4]);
      }

      this.textFile = null;
      System.gc();
   }
}
