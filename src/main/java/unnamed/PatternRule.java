/*
 * Describes one URL rule: host, scheme, port and path kept as strings, an optional compiled
 * regular expression, a negation flag and an expected status code. matches tests a URL against the
 * pattern when one was set and otherwise against an exact string, while the other parts are only
 * stored and returned for callers to compare.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class PatternRule {
    private String host;
    private String scheme;
    private String port;
    private Pattern pattern;

    private boolean negated;

    private boolean pathSet;
    private String path;
    private int statusCode;
    public PatternRule() {
        negated = false;
        pathSet = false;
        // -1 stands until setStatusCode parses a number; empty text or text that is not an int
        // leaves the current value.
        statusCode = -1;
    }

    public void setPattern(String pat) {
        pattern = Pattern.compile(pat);
    }

    public void setNegated(boolean _negated) {
        this.negated = _negated;
    }

    public boolean isNegated() {
        return this.negated;
    }

    /**
     * The compiled pattern wins, and find() accepts a match anywhere in url; only without a
     * pattern does an exact comparison with a non-empty compareTo decide, and negated is not
     * consulted here.
     */
    public boolean matches(String url,String compareTo) {
        if(pattern!=null) {
            return pattern.matcher(url).find();
        }
        else if(!TextUtils.isEmpty(compareTo)) {
            return (url.equals(compareTo));
        }
        return false;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        if(!TextUtils.isEmpty(path)) {
            // Drops the first character and one trailing "$", so "^/login$" is stored as "/login";
            // hasPath turns true even for a null or empty path.
            this.path = path.substring(1,path.endsWith("$") ? path.length()-1 : path.length());
        } 
        else {
            this.path = path;
        }
        this.pathSet = true;
    }
    public boolean hasPath() {
        return this.pathSet;
    }

    public String getPath() {
        return this.path;
    }

    public void setStatusCode(String statusCode) {
       if(!TextUtils.isEmpty(statusCode)) { 
            try {
                this.statusCode = Integer.parseInt(statusCode);
            }
            catch (java.lang.NumberFormatException ex) {
            }
        }
    }
    public int getStatusCode() {
        return this.statusCode;
    }
}
