package com.adventnet.zoho.search.host;

import com.adventnet.zoho.search.dfs.upgrade.ChangeObjectQueue;
import com.adventnet.zoho.search.dfs.upgrade.MigrationChangeData;
import com.adventnet.zoho.search.dfs.upgrade.TargetIndexer;
import com.adventnet.zoho.search.fs.exception.FSException;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the search server that loads this layer: it does what the server does for one
 * call and nothing more. It sets the chunk folder as the thread's current path, creates the class
 * with its no-argument constructor, calls the public method with the input in the form the method
 * takes, prints what it returns and exits.
 *
 * Usage: Host &lt;class&gt; &lt;method&gt; &lt;chunk folder&gt; [input file] [further arguments...] [-- next call...]
 * Calls separated by "--" run one after the other in this process, as the server's calls do.
 * The input file's text goes to the first parameter: as it is for a String, as a HashMap for a
 * HashMap, gzipped for a byte[]. Further arguments fill the later parameters (numbers, or JSON
 * arrays for lists and sets). A method named with its first parameter type, as in
 * bulkIndexOperations(byte[]), takes that overload. An upgrade class (TargetIndexer) takes the meta JSON as its input
 * file and is started as the server starts it (see startUpgrade).
 */
public final class Host {

	private static final String[] PACKAGES = {"com.adventnet.zoho.search.dfslucene9.", "com.adventnet.zoho.dfslucene9."};

	public static void main(String[] args) throws Exception {
		int status = 0;
		for (int from = 0, to; from < args.length; from = to + 1) {
			for (to = from; to < args.length && !args[to].equals("--"); to++) {
				// find the end of this call
			}
			status |= call(Arrays.copyOfRange(args, from, to));
		}
		System.exit(status); // the searcher caches run non-daemon threads
	}

	private static int call(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: Host <class> <method> <chunk folder> [input file] [further arguments...] [-- <next call>...]");
			System.exit(2);
		}
		ZSComponent.getFSMethodClient().setCurrentPath(Paths.get(args[2]).toAbsolutePath().toString());
		String[] inputs = Arrays.copyOfRange(args, 3, args.length);
		if (inputs.length > 0) {
			inputs[0] = new String(Files.readAllBytes(Paths.get(inputs[0])), StandardCharsets.UTF_8);
		}
		Class<?> clazz = loadClass(args[0]);
		Object target;
		if (TargetIndexer.class.isAssignableFrom(clazz)) {
			target = startUpgrade(clazz, args[2], inputs[0]);
			inputs = Arrays.copyOfRange(inputs, 1, inputs.length);
		} else {
			target = clazz.getDeclaredConstructor().newInstance();
		}
		try {
			Method method = findMethod(target.getClass(), args[1], inputs);
			Object[] params = new Object[inputs.length];
			for (int i = 0; i < inputs.length; i++) {
				params[i] = convert(inputs[i], method.getGenericParameterTypes()[i]);
			}
			System.out.println(describe(method.invoke(target, params)));
			return 0;
		} catch (InvocationTargetException e) {
			System.out.println(failure(e.getCause()));
			return 1;
		}
	}

	/**
	 * The server's upgrade start: the upgrade is built with the meta JSON on the chunk's thread
	 * context, given its thread count (upgrade.threads, default 1) and run on an executor, and its
	 * result is printed; the method named is then called on it. The records of the file
	 * upgrade.records (one JSON with ld_id a line) are dealt to the threads in turn: written to
	 * tempDirectory/file0..n-1 for the file model, offered in batches of 100 through one queue a
	 * thread for the queue model. upgrade.completed ("n,n,...") resumes a file model upgrade.
	 */
	private static TargetIndexer startUpgrade(Class<?> clazz, String chunk, String meta) throws Exception {
		TargetIndexer upgrade = (TargetIndexer) clazz.getConstructor(JSONObject.class, HashMap.class).newInstance(new JSONObject(meta), ZSComponent.getFSMethodClient().getThreadLocalForChildThread());
		int threads = Integer.getInteger("upgrade.threads", 1);
		upgrade.setThreadCount(threads);
		String completed = System.getProperty("upgrade.completed");
		if (completed != null) {
			upgrade.setCompletedDocCount(Arrays.stream(completed.split(",")).mapToInt(Integer::parseInt).toArray());
		}
		String records = System.getProperty("upgrade.records");
		List<List<String>> lines = new ArrayList<>();
		ArrayList<ChangeObjectQueue<MigrationChangeData>> queues = new ArrayList<>();
		for (int i = 0; i < threads; i++) {
			lines.add(new ArrayList<>());
			queues.add(new ChangeObjectQueue<>(100));
		}
		List<String> all = records == null ? new ArrayList<>() : Files.readAllLines(Paths.get(records));
		for (int i = 0; i < all.size(); i++) {
			lines.get(i % threads).add(all.get(i));
		}
		boolean queueModel = true;
		try {
			upgrade.setChangeObjectQueue(queues);
		} catch (Exception e) { // the file model reads its files instead
			queueModel = false;
			for (int i = 0; i < threads && records != null; i++) {
				Files.write(Files.createDirectories(Paths.get(chunk, "tempDirectory")).resolve("file" + i), lines.get(i));
			}
		}
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Object> run = executor.submit(upgrade);
		for (int i = 0; i < threads && queueModel; i++) {
			for (int from = 0; from < lines.get(i).size(); from += 100) {
				queues.get(i).offerBatch(lines.get(i).subList(from, Math.min(from + 100, lines.get(i).size())).stream().map(JSONObject::new).map(r -> new MigrationChangeData(r.getString("ld_id"), r)).toArray(MigrationChangeData[]::new));
			}
			queues.get(i).markProducerDone();
		}
		try {
			System.out.println(describe(run.get()));
		} catch (ExecutionException e) {
			System.out.println(failure(e.getCause()));
		}
		executor.shutdown();
		return upgrade;
	}

	/**
	 * The failure as the server reports it: the exception, and the store's error code if it has one.
	 */
	private static String failure(Throwable cause) {
		return "FAILED: " + cause + (cause instanceof FSException ? " (code " + ((FSException) cause).getErrorCode() + ")" : "");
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
	 * parameter is preferred over the other forms, except that a JSON object input goes to a
	 * HashMap overload where there is one; a name such as f(byte[]) picks that overload.
	 */
	private static Method findMethod(Class<?> clazz, String name, String[] inputs) throws NoSuchMethodException {
		String form = name.contains("(") ? name.substring(name.indexOf('(') + 1, name.indexOf(')')) : null;
		String methodName = form == null ? name : name.substring(0, name.indexOf('('));
		Method found = null;
		String preferred = form != null ? form : inputs.length > 0 && inputs[0].trim().startsWith("{") && Arrays.stream(clazz.getMethods())
				.anyMatch(m -> m.getName().equals(methodName) && m.getParameterCount() == inputs.length && m.getParameterTypes()[0] == HashMap.class) ? "HashMap" : "String";
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == inputs.length && (found == null || m.getParameterTypes()[0].getSimpleName().equals(preferred))) {
				found = m;
			}
		}
		if (found == null || form != null && !found.getParameterTypes()[0].getSimpleName().equals(form)) {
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
			return toJava(new JSONObject(input), 0);
		} else if (raw == long.class || raw == Long.class) {
			return Long.valueOf(input.trim());
		} else if (raw == boolean.class || raw == Boolean.class) {
			return Boolean.valueOf(input.trim());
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
	 * A JSON value as the Java value of a HashMap input: objects become HashMaps and arrays
	 * ArrayLists, except that an array of plain values inside a nested object becomes a HashSet
	 * (JSON has no sets; splitIndex takes its segment names as sets).
	 */
	private static Object toJava(Object value, int depth) {
		if (value instanceof JSONObject) {
			HashMap<String, Object> map = new HashMap<>();
			for (String key : ((JSONObject) value).keySet()) {
				map.put(key, toJava(((JSONObject) value).get(key), depth + 1));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			boolean plain = array.toList().stream().noneMatch(v -> v instanceof Collection || v instanceof Map);
			Collection<Object> values = depth > 1 && plain ? new HashSet<>() : new ArrayList<>();
			for (Object element : array) {
				values.add(toJava(element, depth));
			}
			return values;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * JSON and text as they are, arrays as a JSON array, other objects as their fields.
	 */
	private static String describe(Object result) throws IllegalAccessException {
		if (result == null || result instanceof CharSequence || result instanceof JSONObject || result instanceof Number || result instanceof Boolean) {
			return String.valueOf(result);
		} else if (result.getClass().isArray()) {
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
