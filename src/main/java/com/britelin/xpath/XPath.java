/*
 * Static helpers shared by the XPath evaluator: DOM node naming and parent lookup, XPath string
 * functions (length by code point, substring-before/after, normalize-space, round), result output
 * through a Serializer, collators resolved from collation URIs, named word tokenizers and
 * per-thread group-by state. Class initialisation instantiates three classes by name through
 * Classes.newInstance and reports the outcome when verbose is set. It then builds the caches and
 * registers four tokenizers under fixed names, so those names resolve as soon as the class is
 * loaded. Collators and tokenizers live in static Hashtables shared across threads; tokenizers are
 * handed out as copies, while collators are returned as the cached instances themselves.
 */
package com.britelin.xpath;

import com.britelin.config.Options;
import com.britelin.jaxp.Serializer;
import com.britelin.util.Classes;
import com.britelin.util.logging.Logger;

import java.text.BreakIterator;
import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class XPath
{
  // static configuration and initialisation
  static final Logger logger = Logger.getLogger("com.britelin.xpath");

  /**
   * Read once at class initialisation, default false; in this class it gates only the console
   * messages in the static block below.
   */
  static final boolean verbose = Options.getBoolean("com.britelin.xpath.verbose", false);

  /* default collation URI */
  public static final String COLLATION_URI = "http://britelin.com/collation";

  /* default shared data */
  private static final Hashtable collatorCache;
  /**
   * Maps tokenizer names to prototype tokenizers; the getters below return copies, not the
   * registered instance.
   */
  private static final Hashtable tokenizerCache;
  /**
   * The four registered prototypes share this one BreakIterator; copy() clones it, so each
   * tokenizer handed out keeps its own iteration state.
   */
  private static final BreakIterator wordBreaker;
  private static final WordTokenizer defaultTokenizer;
  
  static
  {
    // pdom dependent factories
    final Object pdomSourceFactory = 
      Classes.newInstance("com.britelin.pdom.PSourceFactory");
    // The created objects are only tested for null to choose a message; no reference to them is
    // kept.
    if (verbose && pdomSourceFactory != null) {
      System.out.println("XPath: PDOM Source Factory installed!");
    }
    
    final Object pdomCollectionSupport = 
      Classes.newInstance("com.britelin.pdom.collection.XFunctions");
    if (verbose && pdomCollectionSupport != null) {
      System.out.println("XPath: PDOM Collection XPath support installed!");
    }
    
    final Object xalanSourceFactory = 
      Classes.newInstance("com.britelin.helpers.xalan.XalanSourceFactory");
    if (verbose) {
      if (xalanSourceFactory != null) {
        System.out.println("XPath: Xalan stree Source Factory installed!");
      } else {
        System.err.println("XPath: xalan stree dom not supported");
      }
    }
    
    // Keyed by the exact URI string, so the same collation arguments written in a different order
    // get separate entries.
    collatorCache = new Hashtable();
    tokenizerCache = new Hashtable(13);
    
    wordBreaker = BreakIterator.getWordInstance();
    defaultTokenizer = new AlphanumericWordTokenizer(wordBreaker, false);
    
    // "default" maps to the same instance as defaultTokenizer, so getWordTokenizer("default") and
    // getDefaultWordTokenizer() give equivalent copies; the lowercase variants lowercase the whole
    // text before breaking it into words.
    registerWordTokenizer("default", defaultTokenizer);
    registerWordTokenizer("word-only", new LetterWordTokenizer(wordBreaker, false));
    registerWordTokenizer("lowercase", new AlphanumericWordTokenizer(wordBreaker, true));
    registerWordTokenizer("lowercase-word-only", new LetterWordTokenizer(wordBreaker, true));
  }
  
  /**
   * Never instantiated; every member is static.
   */
  private XPath()
  {} 
    
  /**
   * Attributes become an element with name and value when attribute_tag is set, otherwise just
   * their value. Text and CDATA nodes are wrapped in text_tag when it is set. A failed write
   * throws an XPathRuntimeException.
   */
  public static XResult createResult(
    final Serializer serializer, final String text_tag, final String attribute_tag)
  {
    // The flags are computed once per result object, not once per node.
    final boolean hasText = text_tag != null;
    final boolean hasAttr = attribute_tag != null;
    
    return new XResult() {
      public void add(XSource source, final Node node)
      {
        try
        {
          // Node kinds other than attributes, text and CDATA, such as elements, are written whole
          // through serializer.write(node).
          switch (node.getNodeType())
          {
            case Node.ATTRIBUTE_NODE :
              if (hasAttr) {
                serializer.writeElement(attribute_tag, new String[] {
                  "name", node.getNodeName(),
                  "value", node.getNodeValue()
                });
              } else {
                serializer.write(node.getNodeValue());
                break;
              }
              break;
              
            case Node.CDATA_SECTION_NODE :
            case Node.TEXT_NODE :
              if (hasText) {
                serializer.writeStartTag(text_tag);
                serializer.write(node);
                serializer.writeEndTag();
              } else {
                serializer.write(node);
              }
              break;
              
            default :
              serializer.write(node);
          }
        } catch (Exception e) {
          // Only e.toString() is passed on, so the original exception is not attached as a cause
          // here.
          throw new XPathRuntimeException(e.toString());
        }
      }
    };
  }
  
  public static XMutableNodeSet createXMutableNodeSet(boolean ordered)
  {
    // ordered selects SortedNodeSet, otherwise ArrayNodeSet; the sized overload below makes the
    // same choice.
    if (ordered) {
      return new SortedNodeSet();
    } else {
      return new ArrayNodeSet();
    }
  }
      
  public static XMutableNodeSet createXMutableNodeSet(int size, boolean ordered)
  {
    if (ordered) {
      return new SortedNodeSet(size);
    } else {
      return new ArrayNodeSet(size);
    }
  }
      
  public static Node getParent(Node n)
  {
    Node p = n.getParentNode();
    // DOM gives attributes no parent node, so the owner element stands in; for any other node a
    // null parent is returned as null.
    if (p == null && n.getNodeType() == Node.ATTRIBUTE_NODE) {
      return ((Attr) n).getOwnerElement();
    } else {
      return p;
    }
  }
  
  public static int length(String str)
  {
    // count each surrogate pair as a single character
    int ret = str.length();
    for (int i = ret; i-- > 0;) {
      // The mask matches high surrogates 0xD800 to 0xDBFF, and each one lowers the count by one:
      // "a" followed by one supplementary character is 3 chars and gives 2.
      if ((str.charAt(i) & 0xFC00) == 0xD800) ret--;
    }
    return ret;
  }
  
  public static String getLocalName(Node n)
  {
    // Null and node types not listed below yield "".
    if (n == null) return "";
    
    String name;
    
    switch (n.getNodeType())
    {
      case Node.ELEMENT_NODE :
        name = n.getLocalName();
        // With no namespace-aware local name, the part of the qualified name after the first colon
        // is used: "x:item" gives "item", "item" gives itself.
        if (name == null) {
          name = n.getNodeName();
          final int idx = name.indexOf(':');
          if (idx < 0) {
            // return directly to avoid copying string
            return name;
          } else {
            return name.substring(idx + 1);
          }
        }
        else return name;
        
    case Node.ATTRIBUTE_NODE :
        name = n.getLocalName();
        if (name == null) {
          name = n.getNodeName();
          final int idx = name.indexOf(':');
          if (idx < 0) {
            return name;
          } else {
            return name.substring(idx + 1);
          }
        }
        else return name;
        
    // A processing instruction's node name is its target.
    case Node.PROCESSING_INSTRUCTION_NODE :
      return n.getNodeName();
    }
    return "";
  }
  
  /**
   * Namespace declaration attributes yield the declared prefix ("xmlns:p" becomes "p"). A bare
   * "xmlns", the default namespace, yields "", as do node types not listed.
   */
  public static String getName(Node n)
  {
    if (n == null) return "";
    
    switch (n.getNodeType())
    {
      case Node.ELEMENT_NODE :
      case Node.PROCESSING_INSTRUCTION_NODE :
        return n.getNodeName();

      case Node.ATTRIBUTE_NODE :
        final String name = n.getNodeName();
        if (name.startsWith("xmlns:")) {
          return name.substring(6);
        } else {
          return name.equals("xmlns") ? "" : name;
        }
    }
    return "";
  }
  
  static public String getSubstringBefore(String text, String needle)
  {
    int i = text.indexOf(needle);
    // Returns "" when the needle is absent and also when it is found at index 0, where the prefix
    // is empty anyway; an empty needle matches at 0, so it also gives "".
    return i > 0 ? text.substring(0, i) : "";
  }
  
  static public String getSubstringAfter(String text, String needle)
  {
    int i = text.indexOf(needle);
    // Splits at the first match, so "a/b/c" with "/" gives "b/c"; an empty needle matches at 0 and
    // returns the whole text.
    return i < 0 ? "" : text.substring(i + needle.length());
  }
  
  /**
   * trim() strips all chars up to ' ', then each run of space, tab, LF, CR or FF collapses to one
   * ' ', so "a \n b" becomes "a b". k never exceeds length, so the buffer cannot overflow.
   */
  public static String getNormalizeSpace(String text)
  {
    text = text.trim();
    final int length = text.length();
    char[] buffer = new char[text.length()];
    boolean wasSpace = false;
    int k = 0;
    char c;
    
    for (int i = 0; i < length; i++)
    {
      c = text.charAt(i);
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
            
        // wasSpace keeps only the first whitespace char of a run; trim() already removed leading
        // and trailing ones, so no edge space is written.
        if (!wasSpace) {
          buffer[k++] = ' ';
          wasSpace = true;
        }
      }
      else {
        buffer[k++] = c;
        wasSpace = false;
      }
    }
    return new String(buffer, 0, k);
  }
  
  public static double round(double value)
  {
    // Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2. Values in [-0.5, -0]
    // give -0.0 rather than +0.0.
    final double f = Math.floor(value + 0.5d);
    return f == 0d ? Math.copySign(f, value) : f;
  }
  
  /* Collations */
  
  static final class CachingCollator extends RuleBasedCollator
  {
    /**
     * One table shared by every CachingCollator, mapping (collator, text) to the CollationKey
     * already computed; entries from all instances count toward the 4096 limit in getCollationKey.
     */
    static final Hashtable cache = new Hashtable();
    /**
     * Reused lookup key, rebound by bind and guarded by synchronizing on itself, so a cache hit
     * allocates no key; it must never be stored in the table, which is why a miss stores a fresh
     * CacheKey.
     */
    static final CacheKey probeKey = new CacheKey();
    
    /**
     * Captured once in the constructor for CacheKey.hashCode; equals compares owners by reference,
     * so two collators with identical rules never share entries.
     */
    final int identityHash;
    
    private static class CacheKey {
      CachingCollator owner;
      String text;
      int version;
      
      CacheKey() {
        // shared key ctor
      }
      CacheKey(CachingCollator owner, String text) {
        this.owner = owner;
        this.text = text;
      }
      final CacheKey bind(CachingCollator owner, String text) {
        this.owner = owner;
        this.text = text;
        version = 0;
        
        return this;
      }
      public final boolean equals(Object o) {
        CacheKey that = (CacheKey) o;
        
        return this.owner == that.owner && this.text.equals(that.text);
      }
      public final int hashCode() {
        return 29 * owner.identityHash + text.hashCode();
      }
    }
    
    static int createdCount;
    static int lastCount;
    
    /**
     * A collator built from a rules string alone starts with default strength and decomposition,
     * so both are copied from rbc; a ParseException from the rules constructor lets callers fall
     * back to rbc itself.
     */
    CachingCollator(RuleBasedCollator rbc) throws ParseException
    {
      super(rbc.getRules());
      
      // assigning collation attributes (strength + decomposition)
      setStrength(rbc.getStrength());
      setDecomposition(rbc.getDecomposition());
      
      identityHash = System.identityHashCode(this);
    }
    
    public CollationKey getCollationKey(String source)
    {
      // Every lookup, across all instances, runs under this one lock.
      synchronized (probeKey) {
        Object key = cache.get(probeKey.bind(this, source));
        if (key != null) {
          return (CollationKey) key;
        } 
        else {
          // Past 4096 entries the whole table is dropped rather than evicting single entries,
          // which bounds memory; later keys are simply recomputed.
          if (cache.size() > 4096) cache.clear();
          final CollationKey collationKey = super.getCollationKey(source);
          // A new key object is stored because probeKey is rebound on the next call.
          cache.put(new CacheKey(CachingCollator.this, source), collationKey);
          
          return collationKey;
        }
      }
    }
  }
  
  public final static RuleBasedCollator getCollator(String uri)
  {
    // Any cached URI, including those added by registerCollator that do not start with
    // COLLATION_URI, is returned before the base check.
    RuleBasedCollator ruleSet = (RuleBasedCollator) collatorCache.get(uri);
    if (ruleSet != null) {
      return ruleSet;
    } else if (!uri.startsWith(COLLATION_URI)) {
      throw new IllegalArgumentException("Invalid Collation URI Base");
    }
    
    final int qIdx = uri.indexOf('?');
    if (qIdx < 0) {
      // Without a query only the exact base URI is accepted; it maps to the default-locale
      // collator, which is cached unwrapped.
      if (uri.equals(COLLATION_URI)) {
        final Collator defaultCollator = Collator.getInstance();
        if (defaultCollator instanceof RuleBasedCollator) {
          collatorCache.put(COLLATION_URI, defaultCollator);
          return (RuleBasedCollator) defaultCollator;
        } else {
          throw new IllegalArgumentException(
            "Cannot obtain a default collator for: " + COLLATION_URI);
        }
      } else {
        throw new IllegalArgumentException("Unknown collation URI: " + uri);
      }
    }
    
    String ruleSetDes = null;
    String strengthValue = null;
    String decompositionMode = null;
    
    // Example: COLLATION_URI + "?lang=de+strength=primary" splits into "lang=de" and
    // "strength=primary"; a pair without '=' throws, names other than the three below are ignored,
    // and an empty query leaves every default in place.
    final StringTokenizer argPairs = new StringTokenizer(uri.substring(qIdx + 1), "+");
    while (argPairs.hasMoreTokens()) {
      
      String argName, argValue;
      final String argPair = argPairs.nextToken();
      final int j;
      
      if ((j = argPair.indexOf('=')) < 0) {
        throw new IllegalArgumentException("Invalid Collation Argument: " + argPair);
      }
      
      // Interning lets the == comparisons below match the string literals.
      argName = argPair.substring(0, j).intern();
      argValue = argPair.substring(j+1);
      
      if (argName == "lang") {
        ruleSetDes = argValue;
      } else if (argName == "strength") {
        strengthValue = argValue;
      } else if (argName == "decomposition") {
        decompositionMode = argValue;
      }
    }
    
    // constructing the Collator
    final Collator collator;
    Locale locale = Locale.getDefault();
    Locale langLocale = null;
    
    if (ruleSetDes != null) {
      String ruleSetName = "";
      
      // Accepts two letters such as "de", or five with a hyphen at index 2 such as "en-GB"; any
      // other length throws.
      switch (ruleSetDes.length()) {
        
        case 2: // a lang code
          langLocale = new Locale(ruleSetDes, "");
          break;
          
        case 5: // a language-COUNTRY code
          if (ruleSetDes.charAt(2) != '-') {
            throw new IllegalArgumentException("Illegal locale format: " + ruleSetDes);
          }
          String lang = ruleSetDes.substring(0, 2);
          String country = ruleSetDes.substring(3, 5);
          
          langLocale = new Locale(lang, country);
          break;
        
        default: // should be a custom rule-set name
          throw new IllegalArgumentException("Unknown collation rule-set: " + ruleSetDes);
      }
    } 
    
    // applying default values
    if (langLocale != null) {
      locale = langLocale;
    }
    
    {
      // Defaults are IDENTICAL strength and canonical decomposition; values are lowercased, so
      // "PRIMARY" also works, and "?lang=de+strength=primary" gives a German locale at PRIMARY
      // with CANONICAL_DECOMPOSITION.
      int strength = Collator.IDENTICAL;
      
      if (strengthValue != null) {
        final String localStrength = strengthValue.toLowerCase().intern();
        
        if (localStrength == "primary") {
          strength = Collator.PRIMARY;
        } else if (localStrength == "secondary") {
          strength = Collator.SECONDARY;
        } else if (localStrength == "tertiary") {
          strength = Collator.TERTIARY;
        } else if (localStrength == "identical") {
          strength = Collator.IDENTICAL;
        } else {
          throw new IllegalArgumentException("unknown strength value: " + localStrength);
        }
      }
      
      // applying decomposition mode
      int decomposition = Collator.CANONICAL_DECOMPOSITION;
      
      if (decompositionMode != null) {
        final String localDecompMode = decompositionMode.toLowerCase().intern();
        
        if (localDecompMode == "none") {
          decomposition = Collator.NO_DECOMPOSITION;
        } else if (localDecompMode == "standard") {
          decomposition = Collator.CANONICAL_DECOMPOSITION;
        } else if (localDecompMode == "full") {
          decomposition = Collator.FULL_DECOMPOSITION;
        } else {
          throw new IllegalArgumentException("unknown decomposition value: " + localDecompMode);
        }
      }
      
      // setting up RuleBasedCollator applying the different modes
      collator = Collator.getInstance(locale);
      final RuleBasedCollator rbc = (RuleBasedCollator) collator;
      rbc.setStrength(strength);
      rbc.setDecomposition(decomposition);

      RuleBasedCollator cached;
      try {
        // Wrapped so collation keys are cached; if the rules cannot be reparsed the plain collator
        // is cached instead.
        cached= new CachingCollator(rbc);
      } catch (ParseException e) {
        // fallback to the original collator
        cached = rbc;
      }
      
      collatorCache.put(uri, cached);
      return cached;
    }
  }
  
  public final static RuleBasedCollator getCollator(RuleBasedCollator rbc)
  {
    // Results are not stored in collatorCache, so each call on a plain collator makes a new
    // wrapper whose keys are cached under its own identity.
    if (rbc instanceof CachingCollator) {
      return rbc;
    } else {
      try {
        return new CachingCollator(rbc);
      } catch (ParseException e) {
        // fallback to the original collator
        return rbc;
      }
    }
  }
  
  public final static void registerCollator(String uri, RuleBasedCollator rbc)
  {
    // caching the given rule-based collator
    try {
      // Wraps when possible and replaces any entry already registered under uri.
      rbc = new CachingCollator(rbc);
    } catch (ParseException e) {
      // cannot create a caching collator
      // fallback to the original collator
    }
    collatorCache.put(uri, rbc);
  }
  
  /* String Tokenization */
  
  public static WordTokenizer getWordTokenizer(String name)
  {
    // Unknown names give null; otherwise a copy, so the caller's reset and next never disturb the
    // registered prototype or other callers.
    final WordTokenizer tokenizer = (WordTokenizer) tokenizerCache.get(name);
    if (tokenizer == null) {
      return null;
    } else {
      return tokenizer.copy();
    }
  }
  
  public static void registerWordTokenizer(String name, WordTokenizer tokenizer)
  {
    // Stores the instance itself, replacing any tokenizer of the same name; getWordTokenizer later
    // hands out copy() results of it.
    tokenizerCache.put(name, tokenizer);
  }
  
  public static WordTokenizer getDefaultWordTokenizer() 
  {
    return defaultTokenizer.copy();
  }
  
  /* string tokenizers */
  
  public static abstract class WordTokenizer
  {   
    /**
     * Callers call reset(text) first, then next() repeatedly until it returns null.
     */
    abstract public void reset(String text);
    abstract public String next();
    
    public abstract WordTokenizer copy();    
  }
  
  static class AlphanumericWordTokenizer extends WordTokenizer
  {
    /**
     * Captured once when the class loads and used for lowercasing.
     */
    static final Locale locale = Locale.getDefault();
    
    final BreakIterator breaker;
    String text;
    String token;
    /**
     * position is the boundary after the current token, and token holds the word next() will
     * return, a one-word look-ahead.
     */
    int position;
    
    final boolean lowercase;
    
    AlphanumericWordTokenizer(BreakIterator breaker, boolean lowercase) {
      this.breaker = breaker;
      this.lowercase = lowercase;
    }    
    
    void advance() {
      // Each boundary pair [left, position) is one segment, kept only if its first char is a
      // letter or digit: "Hi, 42!" yields "Hi" then "42", skipping the punctuation and space
      // segments.
      int left = position;
      position = breaker.next();
      
      while (position != BreakIterator.DONE) {
        if (Character.isLetterOrDigit(text.charAt(left))) {
          token = text.substring(left, position);
          break;
        } else {
          left = position;
          position = breaker.next(); // skip non-word token
        }
      }
      
      if (position == BreakIterator.DONE) token = null;
    }
    
    public final void reset(String source) {
      // text keeps the possibly lowercased string, because advance reads chars from it at the
      // breaker's offsets; an empty source gives DONE at once, so the first next() returns null.
      breaker.setText(text = lowercase ? source.toLowerCase(locale) : source);
      position = breaker.first();
      advance();
    }
    
    public final String next() {
      try {
        // The return value is taken before finally advances, so each call hands out the look-ahead
        // token and prepares the following one.
        return token;
      } finally {
        advance();
      }
    }
    
    public WordTokenizer copy() {
      // The copy gets its own cloned iterator but no text, so reset must come before next.
      return new AlphanumericWordTokenizer((BreakIterator) breaker.clone(), lowercase);
    }
  }
  
  static class LetterWordTokenizer extends AlphanumericWordTokenizer
  {
    LetterWordTokenizer(BreakIterator breaker, boolean lowercase) {
      super(breaker, lowercase);
    }
    
    void advance() {
      int left = position;
      position = breaker.next();
      
      while (position != BreakIterator.DONE) {
        // Same walk as the parent, but a segment must start with a letter, so "Hi, 42!" yields
        // only "Hi".
        if (Character.isLetter(text.charAt(left))) {
          token = text.substring(left, position);
          break;
        } else {
          left = position;
          position = breaker.next(); // skip non-word token
        }
      }
      
      if (position == BreakIterator.DONE) token = null;
    }
    
    public WordTokenizer copy() {
      return new LetterWordTokenizer((BreakIterator) breaker.clone(), lowercase);
    }
  }
      
  /**
   * Per-thread, so evaluations on different threads never see each other's current group.
   */
  static final ThreadLocal currentGroupSet = new ThreadLocal();
  static final ThreadLocal currentGroupKey = new ThreadLocal();
  
  public static void setCurrentGroupByGroup(XValue key, NodeSet group)
  {
    // Key and group are set together; on a thread that never set them both getters return null.
    currentGroupKey.set(key);
    currentGroupSet.set(group);
  }
  
  public static NodeSet getCurrentGroupByGroup()
  {
    return (NodeSet) currentGroupSet.get();
  }
  
  public static XValue getCurrentGroupByGroupKey()
  {
    return (XValue) currentGroupKey.get();
  }
}
