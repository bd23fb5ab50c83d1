/**
 * Holds tuning numbers as public static ints named only by position. None is final, so a value
 * written anywhere is seen by every later reader. The two named values at the end are in world
 * units of 4096 per map pixel, so comparing them with map pixels needs a right shift by 12 first.
 */
public final class Layout {

    public static int param01 = 8;
    public static int param02 = 35;
    public static int param03 = 20;
    public static int param04 = 5;
    public static int param05 = 10;
    public static int param06 = 100;
    public static int param07 = 4;
    public static int param08 = 3;
    public static int param09 = 6;
    public static int param10 = 5;
    public static int param11 = 45;
    public static int param12 = 1;
    public static int param13 = 2;
    public static int param14 = 2;
    public static int param15 = 2;
    public static int param16 = 50;
    public static int param17 = 37;
    public static int param18 = 45;
    public static int param19 = 10;
    public static int param20 = 11;
    public static int param21 = 29;
    public static int param22 = 6;
    public static int param23 = 70;
    public static int param24 = 3;
    public static int param25 = 16;
    public static int param26 = 16;
    public static int param27 = 100;
    public static int param28 = 18;
    public static int param29 = 100;
    public static int param30 = 35;
    public static int param31 = 65;
    public static int param32 = 58;
    public static int param33 = 14;
    public static int param34 = 15;
    public static int param35 = 2;
    public static int param36 = 18;
    public static int param37 = 4;
    public static int param38 = 21;
    public static int param39 = 2;
    public static int param40 = 7;
    public static int param41 = 27;
    public static int param42 = 21;
    public static int param43 = 2;
    public static int param44 = 6;
    public static int param45 = 2;
    public static int param46 = 30;
    public static int param47 = 8;
    public static int param48 = 13;
    public static int param49 = 13;
    public static int param50 = 33;
    public static int param51 = 52;
    public static int param52 = 30;
    public static int param53 = 42;
    public static int param54 = 4;
    public static int param55 = 25;
    // World units (map pixels times 4096): a partner's distance from its leader, and the boss's
    // surfacing distance from its target.
    public static int partnerSpacing = 28 << 12;
    /**
     * 48 << 12 is 196608 and 28 << 12 is 114688; their low 12 bits are zero, so both are whole map
     * pixels.
     */
    public static int scatterRadius = 48 << 12;

}
