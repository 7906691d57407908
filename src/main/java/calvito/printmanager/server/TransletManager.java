package calvito.printmanager.server;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * Translet Manager to cache recently used
 * compiled and loaded Translet objects in a circular
 * buffer.
 * 
 * Note: The properties of the TransformerFactory are
 * expected to be set by calling code.
 */
public class TransletManager {

    // the TransformerFactory given by the calling code
    TransformerFactory factory = null;

    // directory name of the input XSL file in the file system
    String xslDirectory = null;

    // directory name of the precompiled translet classes
    String precompiledDirectory = null;

    // stylesheet / translet name to Template mapping
    Hashtable<String, Templates> templateCache = null;

    // circular buffer of recently used translets
    CircularFifoBuffer recentKeys = null;

    boolean precompiled = false;

    final String TRANSLET_NAME_ATTR = "translet-name";
    final String USE_CLASSPATH_ATTR = "use-classpath";
    final String DOT = ".";

    /**
     * Constructs a TransletManager
     *
     * @param xslDirName The directory containing XSL for compilation
     * @param precompiledDirName The directory containing pre-compiled
     * translet classes
     * @param cacheSize How many translets to keep in memory
     */
    public TransletManager(String xslDirName, String precompiledDirName,
    						TransformerFactory transformerFactory, int cacheSize) {
        if(cacheSize > 0) {
            // keyed by the template (stylesheet) / translet name
            // note: hashtable grows itself automatically
            templateCache = new Hashtable<String, Templates>(cacheSize);
        }
        factory = transformerFactory;
        if(precompiledDirName != null) {
            factory.setAttribute( "debug", Boolean.TRUE );
            factory.setAttribute(
                "generate-translet", Boolean.TRUE);
            factory.setAttribute(
                "destination-directory", precompiledDirName);
            precompiledDirectory = precompiledDirName;
          
            precompiled = true;
        }
        String fileSeparator = System.getProperties().get("file.separator").toString();
        xslDirectory = (xslDirName.endsWith(fileSeparator)
            ? xslDirName : xslDirName + fileSeparator);

        if(cacheSize > 0) {
            // buffer is not thread safe
            // access to buffer must be synchronized manually
            recentKeys = new CircularFifoBuffer(cacheSize);
        }
    }

    /**
     * Looks up cache for constructed Templates given filename.
     * If they are not cached, the Templates are loaded and cached.
     * Synchronized, as the factory attributes and the cache are shared by all jobs.
     */
    public synchronized Templates getTemplates(String name) throws TransformerConfigurationException {

        // try to load from cache
        Templates translet = getCachedTemplates(name);
        if(translet != null) {
            return translet;
        }
        // otherwise construct translet with given
        //  attributes
        translet = loadTemplates(name);
        // cache new templates/translet
        cacheTemplates(name, translet);

        return translet;
    }

    /**
     * Retrieves translet from template (hash) cache.
     * All recently accessed key are kept in the circular fifo
     * buffer and must be updated here for positioning, if translet
     * was found.
     *
     * @return translet Templates if found in cache, null otherwise
     */
    private Templates getCachedTemplates(String name) {

        Templates translet = null;
        // 1. Try cache,
        if(templateCache != null) {
            translet = templateCache.get(name);
            if(translet != null) {
                /* remove before update required for recent used positioning in order */
                recentKeys.remove(name);
                recentKeys.add(name);
            }
        }
        return translet;
    }

    /**
     * 1. Try to construct from loading pre-compiled class first,
     * 2. Otherwise (fallback) load original XSL and compile it on-the-fly
     *
     * @return translet Templates if loaded/compiled
     * @throws TransformerConfigurationException when it goes wrong
     */
    private Templates loadTemplates(String name)
                throws TransformerConfigurationException {

        Templates translet = null;

        if(precompiled) {
            // try to extract translet class name from name
            // Note: it is as naive as possible, and kept simple for now
            //       then expect "classname.xsl" as input and cut .xsl away,
            //       a name without a dot is the class name itself
            int dot = name.lastIndexOf(DOT);
            String transletName = (dot == -1 ? name : name.substring(0, dot));

            // try to load "translet-name" from precompiled classes
            factory.setAttribute(TRANSLET_NAME_ATTR, transletName);
            factory.setAttribute(USE_CLASSPATH_ATTR, Boolean.TRUE);

            // 1. First try) precompiled class loading
            try {
                translet = factory.newTemplates(
                        new StreamSource());
                return translet;
            }catch(TransformerConfigurationException e) {
                // transletName not found in classpath:
                // fall through to on-the-fly compilation
                factory.setAttribute(USE_CLASSPATH_ATTR, Boolean.FALSE);
                // the factory forgets the destination after each translet
                factory.setAttribute("destination-directory", precompiledDirectory);
            }
        }
        // 2. Next) Fallback: compile the input xsl at time of use (on the fly compiliation)
        if(!isInXslDirectory(xslDirectory + name)) {
            throw new TransformerConfigurationException(
                "Stylesheet is not located in the XSL directory: " + name);
        }
        translet = factory.newTemplates(
            new StreamSource(xslDirectory + name));

        return translet;
    }

    /**
     * Checks that the given path resolves to a location inside the XSL directory.
     */
    private boolean isInXslDirectory(String path) {
        try {
            String base = new File(xslDirectory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Cache given Templates (containing translet constructed)
     * with given name.
     * If cache is full, the oldest entry is removed first.
     * Otherwise just insert.
     *
     */
    private void cacheTemplates(String name, Templates translet) {

        if(templateCache != null) {
            if(recentKeys.isFull()) {
                // cache full, so remove the oldest
                // key from CircularFifoBuffer first
                Object toBeRemoved = recentKeys.get();
                templateCache.remove(toBeRemoved);
            }
            templateCache.put(name, translet);
            recentKeys.add(name);
        }
    }
}
