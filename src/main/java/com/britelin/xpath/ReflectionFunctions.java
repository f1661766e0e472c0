/*
 * Maps XPath extension function names onto Java reflection so that expressions can create objects,
 * call static or instance methods, read and write public fields, index arrays, load classes and
 * turn Java collections into text nodes. createFunction parses the name and returns one function
 * object, which evaluates its argument operators on each call, picks a target by ranking
 * candidates on the summed XValue.getJavaClassDistance of the arguments, converts values with
 * convertArguments and wraps the reflective result back into an XValue. Method lookups are shared
 * through the static methodCache, keyed by class, interned method name and parameter count.
 * Lookups are created under synchronization, and functions keep their own lookup after the first
 * call.
 */
package com.britelin.xpath;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implementations of XPath extension functions that relate to JVM Reflection.
 *
 */

final class ReflectionFunctions {

  /** Method lookup cache for performance. */
  static HashMap methodCache = new HashMap();

  /**
   * Shared zero-length arrays returned for calls without arguments, so those calls allocate
   * nothing.
   */
  final static XValue[] emptyValues = new XValue[0];
  final static Object[] emptyArgs = new Object[0];

  /**
   * Fixed names are checked first, then the get- and set- prefixes, then a dotted name. For
   * example "java.lang.Math.max" becomes a static call of max on java.lang.Math,
   * "java.util.Date.new" a constructor call, and "toString" with no dot an instance call on the
   * first argument.
   */
  static final XFunction createFunction(String name) {
    // Interning lets the identity comparisons below behave like equals against these string
    // literals.
    name = name.intern();
    if(name == "array-get")
      return new ArrayGetFunction();
    if(name == "array-set")
      return new ArraySetFunction();
    if(name == "new")
      return new NewInstanceFunction();
    if(name == "to-nodeset")
      return new ToNodesetFunction();
    if(name == "class")
      return new ClassForNameFunction();
    // The prefix tests run before the dot split, so "get-a.b" reads a field named "a.b" rather
    // than calling a method.
    if(name.startsWith("get-"))
      return new GetFieldFunction(name.substring(4));
    if(name.startsWith("set-"))
      return new SetFieldFunction(name.substring(4));
    // The split happens at the last dot, so everything before it is the class name and only the
    // final segment is the method name.
    int dot = name.lastIndexOf('.');
    if(dot < 0) 
      return createInstanceMethodFunction(name);
    String cname = name.substring(0, dot);
    name = name.substring(dot + 1);
    if("new".equals(name))
      return createConstructorFunction(cname);
    return createStaticMethodFunction(cname, name);
  }

  /**
   * Find appropriate constructor based on xPath argument values.
   *
   */
  static Constructor selectConstructor(Constructor[] cs, XValue values[]) {
    // Only constructors with exactly as many parameters as values are considered, and each is
    // scored by summing per-argument distances. The inner loop stops as soon as the partial sum
    // reaches the best so far, because that constructor can no longer win. A sum of zero returns
    // at once. On a tie the earlier constructor stays, because only a strictly smaller sum
    // replaces it. For example, sums of 3 and then 1 keep the second. When nothing scores below
    // NO_TYPE_MATCH, null is returned.
    int nargs = values.length;
    int min_dist = XValue.NO_TYPE_MATCH, dist;
    Constructor bestc = null, c;
    Class[] ptypes;
    // Try to find a matching constructor. 
    for(int i = 0; i < cs.length; i++) {
      c = cs[i];
      ptypes = c.getParameterTypes();
      if(ptypes.length != nargs)
        continue;
      dist = 0;
      for(int j = 0; j < ptypes.length; j++) {
        dist += values[j].getJavaClassDistance(ptypes[j]);
        if(dist >= min_dist)
          break;
      }
      if(dist < min_dist) {
        if(dist == 0)
          return c;
        min_dist = dist;
        bestc = c;
      }
    }
    return bestc;
  }

  /** Lookup a matching method, given method name, class and argument count. */
  static synchronized MethodLookup lookupMethods(Class clazz, String name, int nargs) {
    // Synchronized because methodCache is a plain HashMap shared by every function instance. The
    // new key doubles as the probe, and on a miss it is loaded and stored as both key and value.
    // Names compare by identity in MethodLookup.equals, so callers pass interned names.
    MethodLookup test = new MethodLookup(clazz, name, nargs);
    MethodLookup ret = (MethodLookup)methodCache.get(test);
    if(ret != null) 
      return ret;
    test.loadMethods();
    methodCache.put(test, test);
    return test;
  }

  /** Evaluate method arguments. */
  static XValue[] evaluateArguments(XNode node, Operator[] args) {
    // Operators are evaluated in order against the same context node. The result lines up index
    // for index with args.
    int nargs = args.length;
    if(nargs == 0)
      return emptyValues;
    // First evaluate the arguments.
    XValue[] values = new XValue[nargs];
    for(int i = 0; i < nargs; i++) 
      values[i] = args[i].getValue(node);
    return values;
  }

  /** 
   * Convert java args to the correct datatypes (when necessary).  If values
   * length is greater than the number of types ignore the first value (which
   * is the instance the method is called on).
   *
   */
  static Object[] convertArguments(Class[] types, XValue[] values) {
    // The parameter types decide the count. When there is one more value than types, values[0] is
    // the receiver of an instance call and is skipped.
    int nargs = types.length;
    if(nargs == 0)
      return emptyArgs;
    // Example: types [int] with values [obj, 5] gives start 1, so args[0] is values[1] converted
    // to int.
    int start = 0;
    if(values.length > types.length)
      start = 1;
    // Convert the values to java objects.
    Object[] args = new Object[nargs];
    for(int i = 0; i < nargs; i++) 
      args[i] = values[i + start].asJavaObject(types[i]);
    return args;
  }

  static XFunction createConstructorFunction(String classname) {
    return new NamedConstructorFunction(classname);
  }

  static XFunction createInstanceMethodFunction(String methodname) {
    return new InstanceMethodFunction(methodname);
  }

  static XFunction createStaticMethodFunction(String classname, 
                                              String methodname) {
    return new StaticMethodFunction(classname, methodname);
  }

  static XFunction createMethodCallFunction(String classname, 
                                            String methodname) {
    return new MethodCallFunction(classname, methodname);
  }


  /**
   * Invokes a specifed method.  If an instance method matches the remaining
   * arguments it is called on the first argument, otherwise a static method
   * is called.
   *
   */
  static class MethodCallFunction extends XFunction {
    /**
     * The lookups are created on the first call and reused afterwards; staticLookup being null
     * marks the uninitialized state.
     */
    String className, methodName;
    MethodLookup instanceLookup;
    MethodLookup staticLookup;

    MethodCallFunction(String class_name, String method_name) {
      this.className = class_name.intern();
      this.methodName = method_name.intern();
    }

    protected XFunction copy(XPathQuery query, Operator[] args) {
      // At least one argument is required, which keeps args.length - 1 non-negative for the
      // instance lookup.
      XFunction.argcheck(1, 1000, args);
      return (super.copy(query, args));
    } 

    public int getResultType() { 
      return XValue.XVALUE; 
    }

    protected XValue call(XNode node, Operator[] args) {
      // Initialize the method loookup if necessary.
      if(staticLookup == null) {
        try {
          // Only load the class once (if possible).
          Class clazz = Class.forName(className);
          // The instance lookup uses one parameter fewer, because the first argument is the
          // receiver, not a parameter.
          if(args.length > 0)
            instanceLookup = lookupMethods(clazz, methodName, args.length - 1);
          staticLookup = lookupMethods(clazz, methodName, args.length);
        } catch(ClassNotFoundException e) {
          throw new XPathRuntimeException("Could not find class: " + className);
        }
      }
      // Evaluate the method arguments.
      XValue[] values = evaluateArguments(node, args);
      try {
        // Look for a matching instance method first.
        Method m = instanceLookup == null? 
                     null : instanceLookup.findInstanceMethod(values);
        if(m != null) {
          // Convert first argument to java object.
          Object object = values[0].asJavaObject(Object.class);
          Object[] methodargs = convertArguments(m.getParameterTypes(), values);
          return XValue.asValue(m.invoke(object, methodargs));
        }
        // A static candidate receives every value, the first included, as a parameter.
        m = staticLookup.findStaticMethod(values);
        if(m != null) {
          Object[] methodargs = convertArguments(m.getParameterTypes(), values);
          return XValue.asValue(m.invoke(null, methodargs));
        }
      } catch(Exception e) {
        throw new XPathRuntimeException("Method execution failed: " + 
                                          e.toString());
      }
      // Thrown outside the try block, so this message is not rewrapped as an execution failure.
      throw new XPathRuntimeException("No matching method '" + methodName + 
                                        "'found for class: " + className);
    }
  }
  

  /**
   * Invokes a specified static method on a named class.
   *
   */
  static class StaticMethodFunction extends XFunction {
    /**
     * The lookup is resolved once, on the first call, with that call's argument count, and reused
     * afterwards.
     */
    String className, methodName;
    MethodLookup lookup;

    StaticMethodFunction(String class_name, String method_name) {
      this.className = class_name.intern();
      this.methodName = method_name.intern();
    }

    public int getResultType() { 
      return XValue.XOBJECT; 
    }

    protected XValue call(XNode node, Operator[] args) {
      // Load the methods if necessary.

      if(lookup == null) {
        try {
          lookup = lookupMethods(Class.forName(className), methodName, args.length);
        } catch(ClassNotFoundException e) {
          throw new XPathRuntimeException("Could not find class: " + className);
        }
      }
      // Evaluate method arguments.
      XValue[] values = evaluateArguments(node, args);
      // The no-match check sits before the try block, so its message reaches the caller unwrapped.
      // Any exception from conversion or invoke is reported with its toString.
      Method m = lookup.findStaticMethod(values);
      if(m == null)
        throw new XPathRuntimeException("No matching method '" + methodName + 
                                          "'found for class: " + className);
      try {
        Object[] methodargs = convertArguments(m.getParameterTypes(), values);
        return XValue.asValue(m.invoke(null, methodargs));
      } catch(Exception e) {
        throw new XPathRuntimeException("Method execution failed: " + 
                                          e.toString());
      }
    }
  }

  /**
   * Invokes a specified instance method on the object given as first argument.
   *
   */
  static class InstanceMethodFunction extends XFunction {
    /**
     * The lookup is cached per receiver class, and methodName is interned so it can serve as a
     * methodCache key.
     */
    String methodName;
    MethodLookup lookup;

    InstanceMethodFunction(String method_name) {
      this.methodName = method_name.intern();
    }

    protected XFunction copy(XPathQuery query, Operator[] args) {
      // The receiver must be present, so at least one argument is required.
      XFunction.argcheck(1, 1000, args);
      return(super.copy(query, args));
    } 

    public int getResultType() { 
      return XValue.XVALUE; 
    }

    protected XValue call(XNode node, Operator[] args) {
      XValue[] values = evaluateArguments(node, args);
      // Find the method to call by class of first argument.
      Object obj = values[0].asJavaObject(Object.class);
      if(obj == null)
        throw new NullPointerException();
      // Use previous method lookup if possible.
      if(lookup == null || lookup.targetClass != obj.getClass()) {
        lookup = lookupMethods(obj.getClass(), methodName, args.length - 1);
      }
      // Find a matching method.
      Method m = lookup.findInstanceMethod(values);
      if(m == null)
        throw new XPathRuntimeException("No matching method '" + methodName + 
                                          "'found for object: " + obj.getClass());
      try {
        Object[] methodargs = convertArguments(m.getParameterTypes(), values);
        return XValue.asValue(m.invoke(obj, methodargs));
      } catch(Exception e) {
        throw new XPathRuntimeException("Method execution failed: " + 
                                          e.toString());
      }      
    }
  }


  /**
   * An XPath extension function for calling a Constructor by classname.
   *
   */
  static class NamedConstructorFunction extends XFunction {

    /**
     * loadedClass is filled on the first call, and the class's public constructors are fetched
     * again on every call.
     */
    String className;
    Class loadedClass;

    NamedConstructorFunction(String class_name) { 
      this.className = class_name;
    }

    public int getResultType() { 
      return XValue.XOBJECT; 
    }

    protected XValue call(XNode node, Operator[] args) {
      // Load the class if necessary.
      if(loadedClass == null) {
        try {
          loadedClass = Class.forName(className);
        } catch(ClassNotFoundException e) {
          throw new XPathRuntimeException("Could not find class: " + className);
        }
      }
      // Evaluate method arguments.
      XValue[] values = evaluateArguments(node, args);
      Constructor c = selectConstructor(loadedClass.getConstructors(), values);
      if(c == null) {
        throw new XPathRuntimeException("No matching constructor found for class: " +
                                          className);
      }

      try {
        // Convert arguments to the correct datatypes (if necessary).
        Object[] cargs = convertArguments(c.getParameterTypes(), values);
        // Call the constructor.
        return XValue.getObject(c.newInstance(cargs));
      } catch(Exception e) {
        throw new XPathRuntimeException("Constructor execution failed: " + 
                                          e.toString());
      }
    }
  }

  /**
   * Representation of the public methods of a class with a given name and
   * parameter count.  This is used as the basis for caching method lookups to
   * improve performance.
   *
   * @see ReflectionFunctions#methodCache
   * 
   */
  static class MethodLookup {
    /**
     * The first three fields form the cache key. hash is computed once in the constructor because
     * the key never changes. methods stays null when no public method matches, and both find
     * methods treat null as no match.
     */
    Class targetClass;
    String methodName;
    int paramCount;
    int hash;
    Method[] methods;

    MethodLookup(Class clazz, String name, int nargs) {
      targetClass = clazz;
      methodName = name;
      paramCount = nargs;
      hash = (targetClass.hashCode() ^ methodName.hashCode() ^ paramCount);
    }

    public boolean equals(Object o) {
      if(!(o instanceof MethodLookup))
        return false;
      MethodLookup l = (MethodLookup)o;
      // Names compare by identity, so a lookup built with an equal but non-interned name would
      // miss the cache and be stored as a separate entry.
      return(targetClass == l.targetClass && 
             methodName == l.methodName &&
             paramCount == l.paramCount);
    }

    public int hashCode() {
      return hash;
    }

    final void loadMethods() {
      // getMethods yields public methods, inherited ones included. Every overload with the wanted
      // name and parameter count is kept, so the find methods can rank them by argument distance.
      Method[] all = targetClass.getMethods();
      ArrayList list = new ArrayList();
      // Find matching methods.
      for(int i = 0; i < all.length; i++) {
        Method m = all[i];
        if(m.getName().equals(methodName) &&
           m.getParameterTypes().length == paramCount) {
          list.add(m);
        }
      }
      if(list.size() > 0) {
        methods = new Method[list.size()];
        list.toArray(methods);
      }
    }

    /**
     * Find the instance method with the best distance from args.
     */
    final Method findInstanceMethod(XValue[] args) {
      // Static methods are skipped, and argument j+1 is scored against parameter j because args[0]
      // is the receiver. bestm is updated before the zero check, so an exact match ends the search
      // at once. Ties keep the earlier method. For example, with candidates scoring 2 and then 2,
      // the first is returned.
      if(methods == null)
        return null;
      int dist = 0, min_dist = XValue.NO_TYPE_MATCH;
      Method testm, bestm = null;
      Class[] ptypes;
      for(int i = 0; i < methods.length; i++) {
        testm = methods[i];
        if(Modifier.isStatic(testm.getModifiers()))
          continue;
        ptypes = testm.getParameterTypes();
        dist = 0;
        for(int j = 0; j < paramCount; j++) {
          // Add one because the first argument is the object instance.
          dist += args[j + 1].getJavaClassDistance(ptypes[j]);
          if(dist >= min_dist)
            break;
        }
        if(dist < min_dist) {
          bestm = testm;
          if(dist == 0)
            break;
          min_dist = dist;
        }        
      }
      return bestm;
    }

    /**
     * Find the static method with the best distance from args.
     */
    final Method findStaticMethod(XValue[] args) {
      // Mirrors findInstanceMethod, but skips non-static methods and scores arguments from index
      // 0, since no receiver precedes them.
      if(methods == null)
        return null;
      int dist = 0, min_dist = XValue.NO_TYPE_MATCH;
      Method testm, bestm = null;
      Class[] ptypes;
      for(int i = 0; i < methods.length; i++) {
        testm = methods[i];
        if(!Modifier.isStatic(testm.getModifiers()))
          continue;
        ptypes = testm.getParameterTypes();
        dist = 0;
        for(int j = 0; j < paramCount; j++) {
          dist += args[j].getJavaClassDistance(ptypes[j]);
          if(dist >= min_dist)
            break;
        }
        if(dist < min_dist) {
         bestm = testm;
          if(dist == 0)
            break;
          min_dist = dist;
        }        
      }
      return bestm;
    }
  }

  /**
   * An XPath extension that converts a Java array, Enumeration or Vector to a
   * sequence of text nodes.  Any other object becomes a single text node.
   *
   * <pre class="escape">
   * /a/to-nodeset(split(@foo, " "))
   * </pre>
   *
   */
  static class ToNodesetFunction extends XFunction {

    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1, args);
      return(super.copy(query, args));
    }

    protected boolean call(XNode node, Operator[] args, Operator op, XVisitor visitor) {
      Object obj = 
        args[0].getValue(node).asJavaObject(Object.class);
      DynamicContext factory = DynamicContext.get();
      if(obj.getClass().isArray()) {
        int len = Array.getLength(obj);
        for(int i = 0; i < len; i++) {
          if(op.evalVisitorOrdered(factory.createTextNode(String.valueOf(Array.get(obj, i))), 
                                   visitor, true)) 
            return true;
        }
        return false;
      }
      if(obj instanceof Enumeration) {
        Enumeration e = (Enumeration)obj;
        while(e.hasMoreElements()) {
          if(op.evalVisitorOrdered(factory.createTextNode(String.valueOf(e.nextElement())), 
                                   visitor, true)) 
            return true;
        }
        return false;
      }
      // Vector is tested separately because it is not itself an Enumeration, and its elements()
      // supplies one.
      if(obj instanceof Vector) {
        Enumeration e = ((Vector)obj).elements();
        while(e.hasMoreElements()) {
          if(op.evalVisitorOrdered(factory.createTextNode(String.valueOf(e.nextElement())), 
                                   visitor, true)) 
            return true;
        }
        return false;
      }
      return op.evalVisitorOrdered(factory.createTextNode(String.valueOf(obj)), 
                                   visitor, true);
    }

    public int getResultType() { 
      return XValue.XNODESET; 
    }

    public boolean requiresXContext() { 
      return true; 
    }
  }

  /**
   * Loads a class from the string value of its single argument. Any exception raised during
   * loading is reported with the requested name.
   */
  static class ClassForNameFunction extends XFunction {

    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1, args);
      return(super.copy(query, args));
    }

    protected XValue call(XNode node, Operator[] args) {
      String classname = args[0].getStringValue(node);
      try {
        return XValue.getObject(Class.forName(classname));
      } catch(Exception e) {
        throw new XPathRuntimeException("Class loading failed: " + classname);
      }
    }

    public int getResultType() { 
      return XValue.XOBJECT; 
    }
  }

  /**
   * The first argument is either a Class object or a class name, and the remaining arguments go to
   * the best-matching public constructor. For example, new("java.lang.StringBuffer", "x") scores
   * the one-argument constructors against "x".
   */
  static class NewInstanceFunction extends XFunction {

    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1000, args);
      return(super.copy(query, args));
    }

    protected XValue call(XNode node, Operator[] args) {
      // First argument is a Class or a String representing the classname.
      XValue classval = args[0].getValue(node);
      Class clazz;
      if(classval.asObject() instanceof Class)
        clazz = (Class)classval.asObject();
      else {
        try {  
          clazz = Class.forName(classval.asString());
        } catch(Exception e) {        
          throw new XPathRuntimeException("Class loading failed: " + 
                                            classval.asString());
        }
      }
      // With only the class argument, the array is empty, so only a zero-parameter constructor can
      // match, and it matches with distance zero.
      XValue[] constructor_args = new XValue[args.length - 1];
      for(int i = 0; i < constructor_args.length; i++) 
        constructor_args[i] = args[i + 1].getValue(node);
      Constructor constructor = 
        selectConstructor(clazz.getConstructors(), constructor_args);
      if(constructor == null) 
        throw new XPathRuntimeException("No matching constructor for: " 
                                          + classval.asString());
      try {
        Object[] newargs = 
          convertArguments(constructor.getParameterTypes(), constructor_args);
        return XValue.getObject(constructor.newInstance(newargs));
      } catch(Exception e) {
        throw new XPathRuntimeException("Constructor call failed:" + 
                                          e.toString());
      }
    }

    public int getResultType() { 
      return XValue.XOBJECT; 
    }
  }
  

  /**
   * The first argument is either a Class, for a static field, or an instance, whose runtime class
   * supplies the field. getField finds public fields, inherited ones included. The value is
   * converted to the field's declared type, but the unconverted XValue is returned.
   */
  static class SetFieldFunction extends XFunction {
    String fieldName;

    SetFieldFunction(String field_name) { 
      this.fieldName = field_name.intern();
    }

    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 2, args);
      return(super.copy(query, args));
    }

    protected XValue call(XNode node, Operator[] args) {
      Object obj = args[0].getObject(node);
      XValue value = args[1].getValue(node);
      Class clazz;
      if(obj instanceof Class) {
        clazz = (Class)obj;
      } else {
        clazz = obj.getClass();
      }
      try {
        Field f = clazz.getField(fieldName);
        f.set(obj, value.asJavaObject(f.getType()));
        return value;
      } catch(Exception e) {
        throw new XPathRuntimeException("Field set failed:" + e.toString());
      }
    }

    public int getResultType() { 
      return XValue.XVALUE; 
    }
  }

  /**
   * The first argument is a Class, whose public static field is read, or an object, whose runtime
   * class supplies the field. The value read is wrapped with asValue, and any reflection failure
   * is reported with its toString.
   */
  static class GetFieldFunction extends XFunction {
    String fieldName;

    GetFieldFunction(String field_name) { 
      this.fieldName = field_name.intern();
    }

    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1, args);
      return(super.copy(query, args));
    }

    protected XValue call(XNode node, Operator[] args) {
      Object obj = args[0].getObject(node);
      Class clazz;

      if(obj instanceof Class) {
        clazz = (Class)obj;
      } else {
        clazz = obj.getClass();
      }
      try {
        return XValue.asValue(clazz.getField(fieldName).get(obj));
      } catch(Exception e) {
        throw new XPathRuntimeException("Field get failed:" + e.toString());
      }
    }

    public int getResultType() { 
      return XValue.XVALUE; 
    }
  }

  /**
   * Arguments are the array, the index and the value. The index is a double cast to int, so 2.7
   * becomes 2. The value is converted to the array's component type before storing.
   */
  static class ArraySetFunction extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(3, 3, args);
      return(super.copy(query, args));
    }
    
    protected XValue call(XNode node, Operator[] args) {
      XValue value = args[2].getValue(node);
      Object a = args[0].getObject(node);
      int index = (int)args[1].getDoubleValue(node);
      Array.set(a, index, 
                value.asJavaObject(a.getClass().getComponentType()));
      return value;
    }

    public int getResultType() { 
      return XValue.XVALUE; 
    }
  } 
  
  /**
   * The index is truncated from a double as in ArraySetFunction. Array.get returns primitive
   * elements boxed, and asValue then wraps them.
   */
  static class ArrayGetFunction extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 2, args);
      return(super.copy(query, args));
    }

    protected XValue call(XNode node, Operator[] args) {
      Object a = args[0].getObject(node);
      int index = (int)args[1].getDoubleValue(node);
      return XValue.asValue(Array.get(a, index));
    }

    public int getResultType() { 
      return XValue.XVALUE; 
    }
  }
}
