package com.elrevio.util;

import android.content.Context;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;

import dalvik.system.DexFile;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.atteo.classindex.ClassFilter;
import org.atteo.classindex.ClassIndex;

/**
 * Finds component classes either through the compile-time class index or by scanning class names
 * in the installed package's dex file.
 */
public class ReflectionUtil
{
	private static DexFile _dexFile = null;
	private static final String TAG = ReflectionUtil.class.getSimpleName();
	public static Iterable<Class<?>> getAllESModuleComponents()
	{
		return getAllClassesAnnotatedWith(ESRegisterComponent.class);
	}

	/**
	 * This list is obtained from the compile-time class index.
	 *
	 * @return Classes annotated with the given annotation
	 */
	public static Iterable<Class<?>> getAllClassesAnnotatedWith(Class<? extends Annotation> annotationClass)
	{
		return ClassIndex.getAnnotated(annotationClass);

	}

	public static Iterable<Class<?>> getESModuleComponentOfElementType(final ESModuleElementType elementType)
	{
		// Classes without ESRegisterComponent, or with a different componentType, are filtered
		// out.
		return ClassFilter.only().satisfying(new ClassFilter.Predicate()
		{
			@Override
			public boolean matches(final Class<?> clazz)
			{
				final ESRegisterComponent annotation = clazz.getAnnotation(ESRegisterComponent.class);
				return annotation != null && annotation.componentType() == elementType;
			}
		}).from(getAllESModuleComponents());
	}

	/**
	 * This list is obtained using Class.forName() method. The dependency class must be in the package to be scanned
	 *
	 * @return List of dependency classes
	 */
	public static List<Class<?>> getAllAnnotatedClassesInPackagesContaining(ESModuleElementType elementType, String[] packageNames)
	{
		List<Class<?>> packageClasses = new ArrayList<>();
		List<Class<?>> ret = new ArrayList<>();
		// A package that fails to scan is logged and skipped, so the remaining packages are still
		// scanned.
		for (String p : packageNames)
		{
			try
			{
				List<Class<?>> classes = getAllClassFromPackage(p);
				packageClasses.addAll(classes);
			}
			catch (Exception e)
			{
				LogMgr.error(TAG, e);
			}
		}
		for (Class<?> clazz : packageClasses)
		{
			ESRegisterComponent annotation = clazz.getAnnotation(ESRegisterComponent.class);
			if (annotation != null)
			{
				if (annotation.componentType() == elementType)
				{
					ret.add(clazz);
				}
			}
		}
		return ret;
	}



	private static List<Class<?>> getAllClassFromPackage(String packageName)
	{
		List<Class<?>> packageClasses = new ArrayList<>();
		DexFile df = getDexFile();
		// The result is empty when the dex file could not be opened.
		if (df != null)
		{
			try
			{
				for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); )
				{
					String className = iter.nextElement();
					// This is a substring match, not a prefix match, so a class matches wherever
					// packageName appears anywhere in its full name. Matching entries need not be
					// contiguous, so every entry is checked.
					if (className.contains(packageName))
					{
						Class<?> clz = null;
						try
						{
							// Loading runs static initializers. A class whose initializer throws,
							// or that needs a class missing at runtime, is logged and left out.
							// Any other failure, such as a class that cannot be found, ends the
							// scan through the outer catch, and the classes already collected are
							// kept.
							clz = Class.forName(className);
						}
						catch (LinkageError e)
						{
							LogMgr.error(TAG, "Cannot load " + className + ". Trace: " + e);
						}
						if (clz != null)
						{
							packageClasses.add(clz);
						}
					}
				}
			}
			catch (Exception e)
			{
				LogMgr.error(TAG, "package scan stopped: " + e.getMessage());
			}
		}
		return packageClasses;
	}

	/**
	 * Cached once opened. An open failure is swallowed and leaves _dexFile null, so the next call
	 * tries again.
	 */
	private static DexFile getDexFile()         {
		if (_dexFile == null)
		{
			Context context = AppResource.getInstance().getBaseContext();
			String packageCodePath = context.getPackageCodePath();
			try
			{
				_dexFile = new DexFile(packageCodePath);
			}
			catch (Exception e)
			{
			}

		}
		return _dexFile;
	}

	/**
	 * getDeclaredField sees only fields declared on cls itself, and get(null) reads a static
	 * field. A missing, inaccessible or non-static field is logged and gives null.
	 */
	public static Object getFieldPrimitiveValue(Class<?> cls, String fieldName)
	{
		Object res = null;
		try
		{
			Field field = cls.getDeclaredField(fieldName);
			if (field != null)
			{
				res = field.get(null);

			}

		}
		catch (Exception e)
		{
			LogMgr.error(TAG, e);
		}
		return res;
	}
}
