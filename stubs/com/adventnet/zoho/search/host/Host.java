package com.adventnet.zoho.search.host;

import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the search server that loads this layer: it does what the server does for one
 * call and nothing more. It sets the chunk folder as the thread's current path, creates the class
 * with its no-argument constructor, calls the public method with the input in the form the method
 * takes, prints what it returns and exits.
 *
 * Usage: Host &lt;class&gt; &lt;method&gt; &lt;chunk folder&gt; [input file] [further arguments...]
 * The input file's text goes to the first parameter: as it is for a String, as a HashMap for a
 * HashMap, gzipped for a byte[]. Further arguments fill the later parameters (numbers, or JSON
 * arrays for lists and sets).
 */
public final class Host {

	private static final String[] PACKAGES = {"com.adventnet.zoho.search.dfslucene9.", "com.adventnet.zoho.dfslucene9."};

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: Host <class> <method> <chunk folder> [input file] [further arguments...]");
			System.exit(2);
		}
		ZSComponent.getFSMethodClient().setCurrentPath(Paths.get(args[2]).toAbsolutePath().toString());
		String[] inputs = Arrays.copyOfRange(args, 3, args.length);
		if (inputs.length > 0) {
			inputs[0] = new String(Files.readAllBytes(Paths.get(inputs[0])), StandardCharsets.UTF_8);
		}
		Object target = loadClass(args[0]).getDeclaredConstructor().newInstance();
		int status = 0;
		try {
			Method method = findMethod(target.getClass(), args[1], inputs);
			Object[] params = new Object[inputs.length];
			for (int i = 0; i < inputs.length; i++) {
				params[i] = convert(inputs[i], method.getGenericParameterTypes()[i]);
			}
			System.out.println(describe(method.invoke(target, params)));
		} catch (InvocationTargetException e) {
			System.out.println("FAILED: " + e.getCause());
			status = 1;
		}
		System.exit(status); // the searcher caches run non-daemon threads
	}

	private static Class<?> loadClass(String name) throws ClassNotFoundException {
		if (name.contains(".")) {
			return Class.forName(name);
		}
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * The public method of that name with as many parameters as there are inputs; a String first
	 * parameter is preferred over the other forms.
	 */
	private static Method findMethod(Class<?> clazz, String name, String[] inputs) throws NoSuchMethodException {
		Method found = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == inputs.length && (found == null || m.getParameterTypes()[0] == String.class)) {
				found = m;
			}
		}
		if (found == null) {
			throw new NoSuchMethodException(clazz.getName() + "." + name + " with " + inputs.length + " parameters");
		}
		return found;
	}

	private static Object convert(String input, Type type) throws Exception {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		if (raw == String.class) {
			return input;
		} else if (raw == byte[].class) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(input.getBytes(StandardCharsets.UTF_8));
			}
			return bytes.toByteArray();
		} else if (raw == HashMap.class) {
			return new HashMap<>(new JSONObject(input).toMap());
		} else if (raw == long.class || raw == Long.class) {
			return Long.valueOf(input.trim());
		} else if (raw == int.class || raw == Integer.class) {
			return Integer.valueOf(input.trim());
		} else if (Collection.class.isAssignableFrom(raw)) {
			Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
			Collection<Object> values = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new HashSet<>();
			for (Object value : new JSONArray(input)) {
				values.add(convert(String.valueOf(value), element));
			}
			return values;
		}
		throw new IllegalArgumentException("No input form for " + type);
	}

	/**
	 * JSON and text as they are, arrays as a JSON array, other objects as their fields.
	 */
	private static String describe(Object result) throws IllegalAccessException {
		if (result == null || result instanceof CharSequence || result instanceof JSONObject || result instanceof Number || result instanceof Boolean) {
			return String.valueOf(result);
		} else if (result instanceof Object[]) {
			return new JSONArray(result).toString();
		}
		JSONObject fields = new JSONObject();
		for (Field field : result.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			Object value = field.get(result);
			fields.put(field.getName(), value instanceof byte[] ? ((byte[]) value).length + " bytes" : value == null ? JSONObject.NULL : value);
		}
		return fields.toString();
	}
}
