/*
 * Fixed choice lists for sex and age bracket, plus a one-entry placeholder list, all made of Term
 * pairs that hold a stored ID and its label. getTermFromID turns a stored ID back into its array
 * position. Slot 0 of the sex and age lists has an empty ID and a prompt label.
 */
package jp.co.galsaza.beebea;

public class UserConstants {

    public static Term[] mtermSex = {
        new Term("", "タップして選択してください。"),
        new Term("0", "男性"),
        new Term("1", "女性")};

    public static Term[] mtermAge = {
        new Term("", "タップして選択してください。"),
        new Term("1", "10代"),
        new Term("2", "20代"),
        new Term("3", "30代"),
        new Term("4", "40代"),
        new Term("5", "50代"),
        new Term("6", "60代"),
        new Term("0", "その他")};

    /**
     * A single placeholder entry with an empty ID.
     */
    public static Term[] mtermDummey = {new Term("", "----")};

    public static class Term {
        private String mstrID;
        private String mstrText;

        public Term(String strID, String strText){
            mstrID = strID;
            mstrText = strText;
        }

        public String getID(){
            return mstrID;
        }
        public String getText(){
            return mstrText;
        }
    }

    /**
     * The search starts at 1, so slot 0 is the result for an empty or unknown ID. For example,
     * mtermAge with "0" returns 7, and with "9" returns 0. A null ID throws.
     */
    public static int getTermFromID(Term[] terms, String ID){
        int iRet = 0;

        if(ID.length() > 0) {
            for(int i = 1; i < terms.length; i++){
                if (terms[i].getID().equals(ID)) {
                    iRet = i;
                    break;
                }
            }
        }

        return iRet;
    }

}
