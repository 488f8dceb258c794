package com.adventnet.zoho.search.util;

import java.io.InputStream;
import java.util.Map;

import org.apache.lucene.util.ClasspathResourceLoader;
import org.apache.lucene.util.ResourceLoader;

public class L9ZSResourceLoader implements ResourceLoader {
  private final ResourceLoader delegate;
  /**
   * Not checked for null. openResource reads from it on every call.
   */
  private Map<String,InputStream> resourceStreams;

  /**
   * Creates an instance using the context classloader to load classes.
   */
  public L9ZSResourceLoader(Map<String,InputStream> resourceStreams) {
    // The context class loader is captured once, at construction, not at each lookup.
    this(resourceStreams, new ClasspathResourceLoader(Thread.currentThread().getContextClassLoader()));
  }

  /**
   * Creates an instance using the given resource loader to load classes.
   * @param delegate the resource loader to use, must not be <code>null</code>.
   */
  public L9ZSResourceLoader(Map<String,InputStream> resourceStreams, ResourceLoader delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate ResourceLoader may not be null");
    }
    this.delegate = delegate;
    this.resourceStreams = resourceStreams;
  }

  /**
   * Returns the stream registered in the map under the given resource name,
   * or <code>null</code> if there is none.
   * @param resource the resource name to look up
   * @return the {@link InputStream} for the given resource
   */
  @Override
  public InputStream openResource(String resource){
	  
	  // Only the map is consulted; the delegate is never asked for resources, and an unknown name
	  // gives null. Each lookup of a name returns the same stream object, in whatever state an
	  // earlier reader left it.
	  return resourceStreams.get(resource);
  }

  /**
   * Finds the given class using the delegate resource loader.
   * @param cname the name of the class to be loaded
   * @param expectedType the expected type of the class (or superclass of it)
   */
  @Override
  public <T> Class<? extends T> findClass(String cname, Class<T> expectedType) {
    return delegate.findClass(cname, expectedType);
  }

  /**
   * Creates a new instance of the given class using the delegate resource loader.
   * @param cname the name of the class to be instantiated
   * @param expectedType the expected type of the new object (or superclass of it)
   */
  @Override
  public <T> T newInstance(String cname, Class<T> expectedType) {
    return delegate.newInstance(cname, expectedType);
  }

}
