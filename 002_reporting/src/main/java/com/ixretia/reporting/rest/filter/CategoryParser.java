/*
 * Splits a category string into an optional scheme and a term, kept in the fields read through the
 * getters. A string with no '{' becomes a trimmed term with a null scheme.
 */
package com.ixretia.reporting.rest.filter;

public class CategoryParser  {
    
    String scheme;
    String term;

    public String getScheme() {
        return scheme;
    }

    public String getTerm() {
        return term;
    }
    
    /**
     * @param category
     *            Valid forms: "{scheme}term" and "term". 
     */
    public CategoryParser(String category) {
        if (category.indexOf('{') < 0) {
            // assume as plain term

            term = category.trim();
        } else {
            // extract scheme and term
            
            if ((category.indexOf('{') > category.indexOf('}') || category.indexOf('}') == category.length()-1)) {
                // Throws when '}' is missing (its index -1 is below the '{' index), comes before
                // '{', or is the last character so no term would follow. For example, "{a" and
                // "{a}" both throw.
                throw new RuntimeException("Invalid category syntax: " + category);
            }
            
            scheme = category.substring(category.indexOf('{') + 1, category
                    .indexOf('}'));
            // The braced term is not trimmed, and any text before '{' is dropped: "x{s}t" gives
            // scheme "s" and term "t".
            term = category.substring(category.indexOf('}') + 1);
        }
    }
    
    
     /** main just for testing **/
    public static void main(String[] arg) {
        
        // Prints "bb" and "aa", then an empty scheme and "aaa", then null and "aaa".
        CategoryParser cp = new CategoryParser("{bb}aa");
        System.out.println(cp.getScheme());
        System.out.println(cp.getTerm());
        
        cp = new CategoryParser("{}aaa");
        System.out.println(cp.getScheme());
        System.out.println(cp.getTerm());
        
        cp = new CategoryParser("aaa");
        System.out.println(cp.getScheme());
        System.out.println(cp.getTerm());
        

    }
}
