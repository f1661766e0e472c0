package com.britelin.xpath;

import java.lang.reflect.Method;

/**
 * visitor that binds a method of an arbitrary class
 * to the visit function.
 */
public class ReflectiveVisitor extends XVisitor
{
	private final Object target;
	private final Method method;
	private final Object[] arguments;
	private final boolean returnsBoolean;
	
	/**
	 * These arrays are shared. Slots 1 and 2 are filled for each lookup while holding a lock on
	 * the array, so concurrent lookups cannot mix their parameter types.
	 */
	static final Class[] nodeParamTypes = { XNode.class };
	static final Class[] nodeAndOneParamTypes = { XNode.class, null };
	static final Class[] nodeAndTwoParamTypes = { XNode.class, null, null };
		
	private static Method lookupMethod(Class clazz, String methodName, Class[] paramClasses)
	{
		try {
			// Only methods declared on this exact class match, not inherited ones. Any lookup
			// failure becomes an XPathRuntimeException.
			return clazz.getDeclaredMethod(methodName, paramClasses);
		}
		catch(Exception nsme) { // TODO superclasses
			throw new XPathRuntimeException(nsme.toString());
		}
	}
	
	public static Method findMethod(Class clazz, String methodName)
	{
		return lookupMethod(clazz, methodName, nodeParamTypes);
	}
	
	public static Method findMethodWithArg(Class clazz, String methodName, Class p1)
	{
		synchronized(nodeAndOneParamTypes)
		{
			nodeAndOneParamTypes[1] = p1;
			return lookupMethod(clazz, methodName, nodeAndOneParamTypes);
		}
	}
	
	public static Method findMethodWithArgs(Class clazz, String methodName, Class p1, Class p2)
	{
		synchronized(nodeAndTwoParamTypes)
		{
			nodeAndTwoParamTypes[1] = p1;
			nodeAndTwoParamTypes[2] = p2;
			return lookupMethod(clazz, methodName, nodeAndTwoParamTypes);
		}
	}
		
	private ReflectiveVisitor(Object target, Method method, Object[] arguments)
	{
		this.target = target;
		this.method = method;
		method.setAccessible(true);
		// Slot 0 is reserved for the node and is overwritten on every visit, so one instance must
		// not visit from two threads at once.
		this.arguments = arguments;
		Class returnType = method.getReturnType();
		// Methods returning void or any non-boolean type never end a visit early.
		this.returnsBoolean = returnType == Boolean.class ||
			returnType == Boolean.TYPE;
	}
	
	/**
	 * constructs a ReflectiveVisitor for a static method of the given class.
	 */
	public ReflectiveVisitor(Class targetClass, String method)
	{
		this(findMethod(targetClass, method));
	}

	/**
	 * constructs a ReflectiveVisitor for a static method.
	 */
	public ReflectiveVisitor(Method staticMethod)
	{
		this((Object)null, staticMethod);
	}
	
	/**
	 * constructs a ReflectiveVisitor for a static method of the given class
	 * and an additional argument.
	 */
	public ReflectiveVisitor(Class targetClass, String method, Object arg1)
	{
		// Parameter types come from the argument's runtime class, so a method declared with a
		// supertype parameter is not found. A null argument throws.
		this(findMethodWithArg(targetClass, method, arg1.getClass()), arg1);
	}

	/**
	 * constructs a ReflectiveVisitor for a static method and an additional
	 * argument.
	 */
	public ReflectiveVisitor(Method staticMethod, Object arg1)
	{
		this((Object)null, staticMethod, arg1);
	}
	
	/**
	 * constructs a ReflectiveVisitor for a static method of the given class
	 * and two additional arguments.
	 */
	public ReflectiveVisitor(Class targetClass, String method, Object arg1, Object arg2)
	{
		this(findMethodWithArgs(targetClass, method, arg1.getClass(), arg2.getClass()), arg1, arg2);
	}

	/**
	 * constructs a ReflectiveVisitor for a static method and two additional
	 * arguments.
	 */
	public ReflectiveVisitor(Method staticMethod, Object arg1, Object arg2)
	{
		this(null, staticMethod, arg1, arg2);
	}
	
	/**
	 * constructs a ReflectiveVisitor for a method of the given target.
	 */
	public ReflectiveVisitor(Object target, Method method)
	{
		// The one-element array holds only the node.
		this(target, method, new Object[1]);
	}
		
	/**
	 * constructs a ReflectiveVisitor for a method of the target with a
	 * single XNode parameter.
	 */
	public ReflectiveVisitor(Object target, String methodName)
	{
		this(target, findMethod(target.getClass(), methodName));
	}
	
	/**
	 * constructs a ReflectiveVisitor for a method of the given target and an
	 * additional argument.
	 */
	public ReflectiveVisitor(Object target, Method method, Object arg1)
	{
		this(target, method, new Object[] { null, arg1 });
	}
	
	/**
	 * constructs a ReflectiveVisitor for a method of the target with an XNode
	 * parameter and an additional argument.
	 */
	public ReflectiveVisitor(Object target, String methodName, Object arg1)
	{
		this(target, findMethodWithArg(target.getClass(), methodName, arg1.getClass()), arg1);
	}
	
	/**
	 * constructs a ReflectiveVisitor for a method of the given target and two
	 * additional arguments.
	 */
	public ReflectiveVisitor(Object target, Method method, Object arg1, Object arg2)
	{
		this(target, method, new Object[] { null, arg1, arg2 });
	}
		
	/**
	 * constructs a ReflectiveVisitor for a method of the target with an XNode
	 * parameter and two additional arguments.
	 */
	public ReflectiveVisitor(Object target, String methodName, Object arg1, Object arg2)
	{
		this(target, findMethodWithArgs(target.getClass(), methodName, arg1.getClass(), arg2.getClass()), arg1, arg2);
	}
		
	public final boolean visit(XNode node)
	{
		arguments[0] = node;
		try {
			Object result = method.invoke(target, arguments);
			if(!returnsBoolean)
				return false;
			return ((Boolean)result).booleanValue();
		}
		catch(Exception e) {
			// Exceptions thrown by the target method are also wrapped here, keeping only their
			// text.
			throw new XPathRuntimeException(e.toString());
		}
	}

}
