/*
 * Holds one white list rule as three strings, which the constructor sets once; only the package
 * name and the action can be read back, and force always stays empty.
 */
package com.brivetor.androidhomesupport;

/**
 * One rule of the app white list, as a line of the rule file holds it: name,type,action.
 */
public class WhiteListApp {

    private String packageName = "";

    private String type = "";

    private String action = "";

    // The rule file never holds the force attribute, so a rule read from it has none.
    private String force = "";

    /**
     * The fields start as empty strings, but a null argument is stored as null.
     */
    public WhiteListApp(String packageName, String type, String action) {
        this.packageName = packageName;
        this.type = type;
        this.action = action;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAction() {
        return action;
    }

    public String getForce() {
        return force;
    }
}
