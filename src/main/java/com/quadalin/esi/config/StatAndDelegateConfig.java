/*
 * Wraps a Config and records which keys are actually read, grouped by the bundle whose defaults
 * define them, so that used and unused keys can be listed per bundle. Bundle defaults are
 * registered through include, then the application config through appConfig, and the real config
 * through setDelegate, which must come before any getter. Typed getters call add before
 * forwarding; add moves the key from its bundle's unused set to its used set and rewrites both
 * report files. Getters for sub-configs, objects and raw lists only print the path to standard
 * output, and structural or resolve methods forward unchanged.
 */
package com.quadalin.esi.config;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class StatAndDelegateConfig implements Config {
	/**
	 * Target of every forwarded call; it stays null until setDelegate runs.
	 */
	private Config delegate;

	// map config to its bundle (eg. com.quadalin.asi.core)
	private Map<String, String> configToBundleMap = new HashMap<String, String>();
	
	// map from bundle (eg. com.quadalin.asi.core) to configs (configs are unused)
	private Map<String, Set<String>> bundleToUnusedConfigsMap = new HashMap<String, Set<String>>();
	
	/**
	 * Per-bundle sorted sets of keys read at least once, created lazily by add the first time a
	 * bundle has a key read.
	 */
	private Map<String, Set<String>> bundleToUsedConfigsMap = new HashMap<String, Set<String>>();
	
	/**
	 * Sorted set of application-config keys that had no bundle default and no "akka" prefix.
	 */
	private Set<String> onlyInAppConfig = new TreeSet<String>();
	
	/**
	 * Chooses the server or client report file names and the fallback bundle that appConfig uses.
	 */
	private boolean isServer;
	
	/**
	 * Prefix joined directly to the file names, giving paths such as "D:/used_server_configs.txt".
	 */
	private static final String FILE_PATH = "D:/";

	public StatAndDelegateConfig(boolean isServer) {
		this.isServer = isServer;
	}

	/**
	 * Starts the bundle with a fresh unused set that replaces any earlier set for the same name,
	 * then marks every key of its defaults as unused and owned by that bundle.
	 */
	public void include(Config defaultConfigs, String bundleName) {
		Set<String> configs = new TreeSet<>();
		bundleToUnusedConfigsMap.put(bundleName, configs);
		
		Set<Map.Entry<String, ConfigValue>> entrySet = defaultConfigs.entrySet();
		// Config.entrySet yields one entry per leaf path, so keys are full dotted paths and
		// sub-tree paths are never registered.
		for (Iterator<Map.Entry<String, ConfigValue>> iterator = entrySet.iterator(); iterator.hasNext();) {
			Map.Entry<String, ConfigValue> entry = iterator.next();
			String key = entry.getKey();
			
			// a key may only be defined by one bundle
			if (configToBundleMap.containsKey(key) && !configToBundleMap.get(key).equals(bundleName)) {
				// The message is only the key; including the same bundle twice is allowed, but a
				// key defined by bundles "a" and "b" fails on the second include.
				throw new RuntimeException(key);
			}
			configToBundleMap.put(key, bundleName);
			configs.add(key);
		}
	}

	public void appConfig(Config appConfig, String bundleName) {
		// Keys with no bundle default are credited to the server or client feature bundle,
		// depending on isServer.
		String bundleNameForConfigsInNeitherServerNorClient = isServer ? "com.quadalin.esi.feature.server" : "com.quadalin.esi.feature.client";
		Set<String> configs = new TreeSet<>();
		// This replaces any unused set already registered under the fallback bundle name.
		bundleToUnusedConfigsMap.put(bundleNameForConfigsInNeitherServerNorClient, configs);
		
		Set<Map.Entry<String, ConfigValue>> entrySet = appConfig.entrySet();
		for (Iterator<Map.Entry<String, ConfigValue>> iterator = entrySet.iterator(); iterator.hasNext();) {
			Map.Entry<String, ConfigValue> entry = iterator.next();
			String key = entry.getKey();
			
			// overrides a default of some bundle
			if (configToBundleMap.containsKey(key)) {
				continue;
			}
			// akka keys come from reference.conf
			if (!key.startsWith("akka")) {
				// For example, an unregistered "esi.x" is recorded here, reported on standard
				// error, mapped to the fallback bundle and listed as unused, while "akka.loglevel"
				// is skipped and later reads of it are reported by add as unloaded.
				onlyInAppConfig.add(key);
				System.err.println("no default defined: " + key);
				configToBundleMap.put(key, bundleNameForConfigsInNeitherServerNorClient);	// in case it is really unused
				configs.add(key);
			}
		} 
	}

	public void setDelegate(Config config) {
		delegate = config;
	}

	public Config atKey(String path) {
		return delegate.atKey(path);
	}

	public Config atPath(String path) {
		return delegate.atPath(path);
	}

	public void checkValid(Config reference, String... paths) {
		delegate.checkValid(reference, paths);
	}

	public Set<java.util.Map.Entry<String, ConfigValue>> entrySet() {
		return delegate.entrySet();
	}

	/**
	 * Each leaf-value getter records the path through add before reading, so a read that then
	 * fails in the delegate is still counted as used.
	 */
	public Object getAnyRef(String path) {
		add(path);
		return delegate.getAnyRef(path);
	}

	public List<? extends Object> getAnyRefList(String path) {
		add(path);
		return delegate.getAnyRefList(path);
	}

	public boolean getBoolean(String path) {
		add(path);
		return delegate.getBoolean(path);
	}

	public List<Boolean> getBooleanList(String path) {
		add(path);
		return delegate.getBooleanList(path);
	}

	public Long getBytes(String path) {
		add(path);
		return delegate.getBytes(path);
	}

	public List<Long> getBytesList(String path) {
		add(path);
		return delegate.getBytesList(path);
	}

	/**
	 * Sub-config, object and raw-list reads are printed rather than recorded, since their paths
	 * are not leaf keys in configToBundleMap.
	 */
	public Config getConfig(String path) {
		System.out.println("getConfig: " + path);
		return delegate.getConfig(path);
	}

	public List<? extends Config> getConfigList(String path) {
		System.out.println("getConfigList: " + path);
		return delegate.getConfigList(path);
	}

	public double getDouble(String path) {
		add(path);
		return delegate.getDouble(path);
	}

	public List<Double> getDoubleList(String path) {
		add(path);
		return delegate.getDoubleList(path);
	}

	public long getDuration(String path, TimeUnit unit) {
		add(path);
		return delegate.getDuration(path, unit);
	}

	public List<Long> getDurationList(String path, TimeUnit unit) {
		add(path);
		return delegate.getDurationList(path, unit);
	}

	public int getInt(String path) {
		add(path);
		return delegate.getInt(path);
	}

	public List<Integer> getIntList(String path) {
		add(path);
		return delegate.getIntList(path);
	}

	public ConfigList getList(String path) {
		System.out.println("getList: " + path);
		return delegate.getList(path);
	}

	public long getLong(String path) {
		add(path);
		return delegate.getLong(path);
	}

	public List<Long> getLongList(String path) {
		add(path);
		return delegate.getLongList(path);
	}

	/**
	 * Reads the duration in the requested unit from the delegate and records it the same way as
	 * getDuration.
	 */
	public Long getMilliseconds(String path) {
		add(path);
		return delegate.getDuration(path, TimeUnit.MILLISECONDS);
	}

	public List<Long> getMillisecondsList(String path) {
		add(path);
		return delegate.getDurationList(path, TimeUnit.MILLISECONDS);
	}

	public Long getNanoseconds(String path) {
		add(path);
		return delegate.getDuration(path, TimeUnit.NANOSECONDS);
	}

	public List<Long> getNanosecondsList(String path) {
		add(path);
		return delegate.getDurationList(path, TimeUnit.NANOSECONDS);
	}

	public Number getNumber(String path) {
		add(path);
		return delegate.getNumber(path);
	}

	public List<Number> getNumberList(String path) {
		add(path);
		return delegate.getNumberList(path);
	}

	public ConfigObject getObject(String path) {
		System.out.println("getObject: " + path);
		return delegate.getObject(path);
	}

	public List<? extends ConfigObject> getObjectList(String path) {
		System.out.println("getObjectList: " + path);
		return delegate.getObjectList(path);
	}

	public String getString(String path) {
		add(path);
		return delegate.getString(path);
	}

	public List<String> getStringList(String path) {
		add(path);
		return delegate.getStringList(path);
	}

	public ConfigValue getValue(String path) {
		add(path);
		return delegate.getValue(path);
	}

	/**
	 * Existence checks do not count as using a key.
	 */
	public boolean hasPath(String path) {
		return delegate.hasPath(path);
	}

	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	public boolean isResolved() {
		return delegate.isResolved();
	}

	public ConfigOrigin origin() {
		return delegate.origin();
	}

	public Config resolve() {
		return delegate.resolve();
	}

	public Config resolve(ConfigResolveOptions options) {
		return delegate.resolve(options);
	}

	public Config resolveWith(Config source) {
		return delegate.resolveWith(source);
	}

	public Config resolveWith(Config source, ConfigResolveOptions options) {
		return delegate.resolveWith(source, options);
	}

	public ConfigObject root() {
		return delegate.root();
	}

	public Config withFallback(ConfigMergeable other) {
		return delegate.withFallback(other);
	}

	public Config withOnlyPath(String path) {
		return delegate.withOnlyPath(path);
	}

	public Config withValue(String path, ConfigValue value) {
		return delegate.withValue(path, value);
	}

	public Config withoutPath(String path) {
		return delegate.withoutPath(path);
	}

	/**
	 * Synchronized so that concurrent reads do not interleave map updates or rewrites of the same
	 * report files.
	 */
	private synchronized void add(String config) {
		String bundleName = configToBundleMap.get(config);  // bundleName, in which the config was defined
		
		if (bundleName == null) {
			// these are akka configs loaded from reference.conf (lib)
			System.err.println("unloaded: " + config);
			return;
		}

		Set<String> configs = bundleToUsedConfigsMap.get(bundleName);
		if (configs == null) {
			configs = new TreeSet<String>();
			bundleToUsedConfigsMap.put(bundleName, configs);
		}

		// The TreeSet ignores repeated reads of the same key, but both files are still rewritten
		// on every call.
		configs.add(config);
		
		usedConfigs_toFile();
		
		// config is used, remove it from its bundle
		Set<String> unusedConsInBundle = bundleToUnusedConfigsMap.get(bundleName);
		// Every bundle in configToBundleMap received an unused set from include or appConfig;
		// removing a key that has already been read does nothing.
		unusedConsInBundle.remove(config);
		
		unusedConfigs_toFile();
	}

	private void usedConfigs_toFile() {
		// File names depend only on isServer, so server and client runs keep separate reports.
		String fileName = isServer ? FILE_PATH + "used_server_configs.txt" : FILE_PATH + "used_client_configs.txt";
		File file = new File(fileName);
	
		if (file.exists()) {
			file.delete();
		}
		
		try {
			PrintWriter writer = new PrintWriter(fileName);
			// Bundles come out in HashMap order, so their order in the file is unspecified, while
			// keys within a bundle are sorted.
			Iterator<java.util.Map.Entry<String, Set<String>>> iterator = bundleToUsedConfigsMap.entrySet().iterator();
			Set<String> configs;
			while (iterator.hasNext()) {
				java.util.Map.Entry<String, Set<String>> entry = iterator.next();
				writer.println("Bundle: " + entry.getKey());
				
				configs = entry.getValue();
				for (Iterator<String> iterator2 = configs.iterator(); iterator2.hasNext();) {
					writer.println(iterator2.next());
				}
				writer.println();
			}
			writer.close();
		} catch (FileNotFoundException e) {
			// If the file cannot be created, for example because the directory is missing, the
			// stack trace is printed and the config read still proceeds.
			e.printStackTrace();
		}		
		
	}

	/**
	 * Writes the same format as usedConfigs_toFile, showing keys that have not yet been read,
	 * including bundles whose set is now empty.
	 */
	private void unusedConfigs_toFile() {
		String fileName = isServer ? FILE_PATH + "unused_server_configs.txt" : FILE_PATH + "unused_client_configs.txt";
		File file = new File(fileName);
	
		if (file.exists()) {
			file.delete();
		}
		
		try {
			PrintWriter writer = new PrintWriter(fileName);
			Iterator<java.util.Map.Entry<String, Set<String>>> iterator = bundleToUnusedConfigsMap.entrySet().iterator();
			Set<String> configs;
			while (iterator.hasNext()) {
				java.util.Map.Entry<String, Set<String>> entry = iterator.next();
				writer.println("Bundle: " + entry.getKey());
				
				configs = entry.getValue();
				for (Iterator<String> iterator2 = configs.iterator(); iterator2.hasNext();) {
					writer.println(iterator2.next());
				}
				writer.println();
			}
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
		
	}

	/**
	 * The Duration and memory-size getters record the key like the others; getIsNull forwards
	 * without recording it.
	 */
	public Duration getDuration(String path) {
		add(path);
		return delegate.getDuration(path);
	}

	public List<Duration> getDurationList(String path) {
		add(path);
		return delegate.getDurationList(path);
	}

	public boolean getIsNull(String path) {
		return delegate.getIsNull(path);
	}

	public ConfigMemorySize getMemorySize(String path) {
		add(path);
		return delegate.getMemorySize(path);
	}

	public List<ConfigMemorySize> getMemorySizeList(String path) {
		add(path);
		return delegate.getMemorySizeList(path);
	}

	/**
	 * Like hasPath, this check forwards without recording the key.
	 */
	public boolean hasPathOrNull(String path) {
		return delegate.hasPathOrNull(path);
	}
}
