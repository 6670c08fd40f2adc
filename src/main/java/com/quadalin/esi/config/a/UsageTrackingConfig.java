/*
 * Wraps a Typesafe Config delegate and tracks, per bundle, which leaf paths have been read through
 * the wrapper. addBundle and then addFallbackBundle map each leaf path from `entrySet` to one
 * bundle and list it as unused. Each typed getter calls markUsed before delegating, which moves
 * the path from the unused set to the used set and rewrites both report files. setDelegate must
 * run before any Config method is called, and bundles must be added before reads, or the read is
 * only logged as unloaded.
 */
package com.quadalin.esi.config.a;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigMemorySize;
import com.typesafe.config.ConfigMergeable;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Config wrapper that records which keys of each bundle are read and which are not,
 * and dumps both lists to text files.
 */
@SuppressWarnings("unused")
public class UsageTrackingConfig implements Config {

	/**
	 * Null until setDelegate is called, so every forwarded call needs setDelegate to have run
	 * first.
	 */
	private Config delegate;
	/**
	 * Full leaf path to owning bundle name; a path belongs to at most one bundle because addBundle
	 * throws on a conflicting owner.
	 */
	private final Map<String,String> keyToBundle = new HashMap<>();
	/**
	 * Per bundle, sorted paths not yet read; the set is created when the bundle is added, so
	 * markUsed can look it up without a null check.
	 */
	private final Map<String,Set<String>> unusedKeys = new HashMap<>();
	/**
	 * Per bundle, sorted paths read at least once; a bundle's set is created lazily on its first
	 * read.
	 */
	private final Map<String,Set<String>> usedKeys = new HashMap<>();
	/**
	 * Sorted paths that only the fallback bundle claimed.
	 */
	private final Set<String> noDefaultKeys = new TreeSet<>();
	/**
	 * Chooses the report file names and the fallback bundle name.
	 */
	private final boolean server;
	/**
	 * Directory prefix shared by the four report files.
	 */
	private static final String ROOT_DIR = "D:/";
	
	public UsageTrackingConfig( boolean server ) {
		this.server = server;
	}
	
	/**
	 * A repeat call with the same name replaces that bundle's unused set with a new one. Re-adding
	 * a path to the bundle that already owns it is allowed.
	 */
	public void addBundle( Config subtree, String name ) {
		Set<String> bundleKeys = new TreeSet<>();
		unusedKeys.put( name, bundleKeys );
		for( Entry<String,ConfigValue> keyValue: subtree.entrySet() ) {
			String key = keyValue.getKey();
			// For example, if "a.b" already belongs to bundle "x", adding a subtree containing
			// "a.b" under "y" throws a RuntimeException whose message is "a.b".
			if( keyToBundle.containsKey(key) ) {
				if( !keyToBundle.get(key).equals(name) ) {
					throw new RuntimeException(key);
				}
			}
			keyToBundle.put( key, name );
			bundleKeys.add( key );
		}
	}
	
	// Keys not claimed by any bundle are assigned to the server or client feature bundle.
	public void addFallbackBundle( Config subtree, String name ) {
		// The bundle name always comes from the server flag, whatever name is passed in.
		name = server ? "com.quadalin.esi.feature.server" : "com.quadalin.esi.feature.client";
		Set<String> bundleKeys = new TreeSet<>();
		unusedKeys.put( name, bundleKeys );
		for( Entry<String,ConfigValue> keyValue: subtree.entrySet() ) {
			String key = keyValue.getKey();
			// Paths already claimed stay with their bundle. Paths starting with "akka" stay
			// unregistered, so reading them later only prints "unloaded".
			if( !keyToBundle.containsKey(key) && !key.startsWith("akka") ) {
				noDefaultKeys.add(key);
				System.err.println("no default defined: " + key);
				keyToBundle.put( key, name );
				bundleKeys.add( key );
			}
		}
	}
	
	public void setDelegate( Config delegate ) {
		this.delegate = delegate;
	}

	@Override
	public Config atKey(String key) {
		return delegate.atKey(key);
	}

	@Override
	public Config atPath(String path) {
		return delegate.atPath(path);
	}

	@Override
	public void checkValid(Config reference, String ... restrictToPaths) {
		delegate.checkValid(reference, restrictToPaths);
	}

	@Override
	public Set<Entry<String, ConfigValue>> entrySet() {
		return delegate.entrySet();
	}

	@Override
	public Object getAnyRef(String path) {
		// markUsed runs before the delegate call, so a path counts as used even if the delegate
		// then throws for a missing or mistyped value.
		markUsed(path);
		return delegate.getAnyRef(path);
	}

	@Override
	public List<? extends Object> getAnyRefList(String path) {
		markUsed(path);
		return delegate.getAnyRefList(path);
	}

	@Override
	public Duration getDuration(String path) {
		markUsed(path);
		return delegate.getDuration(path);
	}

	@Override
	public List<Duration> getDurationList(String path) {
		markUsed(path);
		return delegate.getDurationList(path);
	}

	@Override
	public boolean getBoolean(String path) {
		markUsed(path);
		return delegate.getBoolean(path);
	}

	@Override
	public List<Boolean> getBooleanList(String path) {
		markUsed(path);
		return delegate.getBooleanList(path);
	}

	@Override
	public Long getBytes(String path) {
		markUsed(path);
		return delegate.getBytes(path);
	}

	@Override
	public List<Long> getBytesList(String path) {
		markUsed(path);
		return delegate.getBytesList(path);
	}

	@Override
	public Config getConfig(String path) {
		// The subtree getters only print the path and do not call markUsed; they return the
		// delegate's own objects, so reads through the result are never tracked.
		System.out.println("getConfig: "+path);
		return delegate.getConfig(path);
	}

	@Override
	public List<? extends Config> getConfigList(String path) {
		System.out.println("getConfigList: "+path);
		return delegate.getConfigList(path);
	}

	@Override
	public double getDouble(String path) {
		markUsed(path);
		return delegate.getDouble(path);
	}

	@Override
	public List<Double> getDoubleList(String path) {
		markUsed(path);
		return delegate.getDoubleList(path);
	}

	@Override
	public long getDuration(String path, TimeUnit unit) {
		markUsed(path);
		return delegate.getDuration(path, unit);
	}

	@Override
	public List<Long> getDurationList(String path, TimeUnit unit) {
		markUsed(path);
		return delegate.getDurationList(path, unit);
	}

	@Override
	public int getInt(String path) {
		markUsed(path);
		return delegate.getInt(path);
	}

	@Override
	public List<Integer> getIntList(String path) {
		markUsed(path);
		return delegate.getIntList(path);
	}

	@Override
	public ConfigList getList(String path) {
		System.out.println("getList: "+path);
		return delegate.getList(path);
	}

	@Override
	public long getLong(String path) {
		markUsed(path);
		return delegate.getLong(path);
	}

	@Override
	public List<Long> getLongList(String path) {
		markUsed(path);
		return delegate.getLongList(path);
	}

	@Override
	public ConfigMemorySize getMemorySize(String path) {
		markUsed(path);
		return delegate.getMemorySize(path);
	}

	@Override
	public List<ConfigMemorySize> getMemorySizeList(String path) {
		markUsed(path);
		return delegate.getMemorySizeList(path);
	}

	public Long getMilliseconds(String path) {
		markUsed(path);
		return delegate.getDuration(path, TimeUnit.MILLISECONDS);
	}

	public List<Long> getMillisecondsList(String path) {
		markUsed(path);
		return delegate.getDurationList(path, TimeUnit.MILLISECONDS);
	}

	public Long getNanoseconds(String path) {
		markUsed(path);
		return delegate.getDuration(path, TimeUnit.NANOSECONDS);
	}

	public List<Long> getNanosecondsList(String path) {
		markUsed(path);
		return delegate.getDurationList(path, TimeUnit.NANOSECONDS);
	}

	@Override
	public Number getNumber(String path) {
		markUsed(path);
		return delegate.getNumber(path);
	}

	@Override
	public List<Number> getNumberList(String path) {
		markUsed(path);
		return delegate.getNumberList(path);
	}

	@Override
	public ConfigObject getObject(String path) {
		System.out.println("getObject: "+path);
		return delegate.getObject(path);
	}

	@Override
	public List<? extends ConfigObject> getObjectList(String path) {
		System.out.println("getObjectList: "+path);
		return delegate.getObjectList(path);
	}

	@Override
	public String getString(String path) {
		markUsed(path);
		return delegate.getString(path);
	}

	@Override
	public List<String> getStringList(String path) {
		markUsed(path);
		return delegate.getStringList(path);
	}

	@Override
	public ConfigValue getValue(String path) {
		markUsed(path);
		return delegate.getValue(path);
	}

	@Override
	public boolean hasPath(String path) {
		// Existence and null checks do not mark the path as used.
		return delegate.hasPath(path);
	}

	@Override
	public boolean hasPathOrNull(String path) {
		return delegate.hasPathOrNull(path);
	}

	@Override
	public boolean getIsNull(String path) {
		return delegate.getIsNull(path);
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public boolean isResolved() {
		return delegate.isResolved();
	}

	@Override
	public ConfigOrigin origin() {
		return delegate.origin();
	}

	/**
	 * Like the with-methods below, these return the delegate's new Config, which is not wrapped,
	 * so reads on it bypass tracking.
	 */
	@Override
	public Config resolve() {
		return delegate.resolve();
	}

	@Override
	public Config resolve(ConfigResolveOptions options) {
		return delegate.resolve(options);
	}

	@Override
	public Config resolveWith(Config source) {
		return delegate.resolveWith(source);
	}

	@Override
	public Config resolveWith(Config source, ConfigResolveOptions options) {
		return delegate.resolveWith(source, options);
	}

	@Override
	public ConfigObject root() {
		return delegate.root();
	}

	@Override
	public Config withFallback(ConfigMergeable other) {
		return delegate.withFallback(other);
	}

	@Override
	public Config withOnlyPath(String path) {
		return delegate.withOnlyPath(path);
	}

	@Override
	public Config withValue(String path, ConfigValue value) {
		return delegate.withValue(path, value);
	}

	@Override
	public Config withoutPath(String path) {
		return delegate.withoutPath(path);
	}

	// Moves the key from the unused to the used list of its bundle and rewrites both files.
	private synchronized void markUsed( String name ) {
		String bundle = keyToBundle.get(name);
		// Paths that no bundle claimed are only reported on stderr and change no file.
		if( bundle==null ) {
			System.err.println("unloaded: "+name);
		} else {
			Set<String> bundleKeys = usedKeys.get(bundle);
			if( bundleKeys==null ) {
				bundleKeys = new TreeSet<>();
				usedKeys.put( bundle, bundleKeys );
			}
			bundleKeys.add( name );
			writeUsedConfigs();
			unusedKeys.get(bundle).remove(name);
			writeUnusedConfigs();
		}
	}
	
	/**
	 * Deletes and recreates the file with "Bundle: <name>", its sorted paths and a blank line for
	 * each bundle; bundle order follows HashMap iteration. If the file cannot be opened, the stack
	 * trace is printed and nothing is written.
	 */
	private void writeUsedConfigs() {
		final String fileName = server
				? ROOT_DIR + "used_server_configs.txt"
				: ROOT_DIR + "used_client_configs.txt";
		File file = new File(fileName);
		if(file.exists()) {
			file.delete();
		}
		PrintWriter out;
		try {
			out = new PrintWriter(fileName);
			for( Entry<String,Set<String>> entry: usedKeys.entrySet() ) {
				out.println( "Bundle: "+entry.getKey() );
				for( String key: entry.getValue() ) {
					out.println( key );
				}
				out.println();
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same format as writeUsedConfigs, listing each bundle's paths that have not been
	 * read yet.
	 */
	private void writeUnusedConfigs() {
		final String fileName = server
				? ROOT_DIR +"unused_server_configs.txt"
				: ROOT_DIR +"unused_client_configs.txt";
		File file = new File(fileName);
		if(file.exists()) {
			file.delete();
		}
		PrintWriter out;
		try {
			out = new PrintWriter(fileName);
			for( Entry<String,Set<String>> entry: unusedKeys.entrySet() ) {
				out.println( "Bundle: "+entry.getKey() );
				for( String key: entry.getValue() ) {
					out.println( key );
				}
				out.println();
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
