/*
 * Keeps the list of installed environments in /etc/sagconf.xml in sync with the in-memory
 * SAGEnvironments list. readConfig goes through initFromFile, which parses the file with parseXml,
 * walks its environment elements and registers each id/path pair through newSE. writeConfig and
 * configAsScript both serialize the list through envs2XML: the first writes the file directly
 * after backing it up to a "~" copy, and the second wraps the same XML in a shell here-document.
 * configFile is assigned only in initFromFile and dumpToFile, so readConfig must have run before
 * either write path. envs2XML and callSunXmlTransformer share the serializationFailed flag, which
 * carries serializer failure back as an IOException. After a successful write,
 * setPersistenceStatus marks every listed environment persistent.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
* Keeps the list of installed SAG environments in the Unix configuration file
* /etc/sagconf.xml: reads it on startup and writes it back (directly or as a shell script).
*/
public class SAGEnvironmentManagerUnix extends SAGEnvironmentManager
{
    /** The OS dependent file name*/
  protected static final String UNIX_CONFIG_FILE = "/etc/sagconf.xml";

  /** The config file for this instance */
  private File configFile;

  /** Set when the last XML serialization could not be written */
  private boolean serializationFailed;


  /**
   * Empty constructor.
   */
  protected SAGEnvironmentManagerUnix()
  {
  }

  /** 
   * (re)read from the configuration file
   */
  @Override
  protected void readConfig()
  {
    // The path is fixed, and initFromFile stores it in configFile even when the file is missing,
    // so a later write still knows where to go.
    initFromFile(UNIX_CONFIG_FILE);
  }
  
	/**
	 * Writes the configuration to the original file.
	 * Completely replaces the old config with the new configuration.
   * 
   * @return status - success (true) or failure (false)
	 */
	@Override
	protected boolean writeConfig()
  {
      DebugLog.debug("SAGEMU> SAGEnvironmentManagerUnix.writeConfig stated." );
		// always write to original file
		boolean success = dumpToFile();
		// Environments are marked persistent only when the file was really written; a false return
		// leaves their flags as they were.
		if (success)
			setPersistenceStatus();
		return success;
	}
	
	/**
	 * Writes the configuration to a shell script
	 * 
	 * @param target the initial header part of the script
	 * @return the complete script, if (and only if), target was null.
	 */
	@Override
	protected String configAsScript(java.io.Writer target)
  {
		// sw is non-null only when this call builds its own writer; that both decides whether text
		// is returned and stops the retry below from repeating more than once.
		StringWriter sw = null;
		if (target == null)
    {
			//output next to full target name
			sw = new StringWriter();
			// The shebang and timestamp header is added only in self-built mode; a caller-supplied
			// writer already holds its own header.
			sw.write("#!/bin/sh\n");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sw.write("# Automatically created on "+sdf.format(new Date())+"\n\n");
			target = sw;
		}
    try
    {
      // The absolute path makes the script independent of the directory it is run from.
      String fname = configFile.getAbsolutePath();
      target.write("if [ -r \""+fname+"\" ]; then");
      // The backup uses the same "name~" convention as dumpToFile.
      target.write("    cp -r \""+fname+"\" \""+fname+"~\"\n");
      target.write("fi\n");
      target.write("cat > \""+fname+"\" <<EOF\n");
      envs2XML(target);
      // The leading newline puts EOF on its own line, which the shell needs to end the
      // here-document; 0644 leaves the file owner-writable and readable by all.
      target.write("\nEOF\nchmod 0644 \""+fname+"\"\n");
      DebugLog.debug("SAGEMU> Wrote script in file successful." );
      DebugLog.debug("SAGEMU> Wrote persistence script." );
      // Environments count as persistent as soon as the script text is produced, before anyone
      // runs it.
      setPersistenceStatus();
      // Example: configAsScript(null) returns the whole "#!/bin/sh..." text, while
      // configAsScript(writer) fills the writer and returns null.
      if (sw != null)
        return sw.toString();
      DebugLog.debug("SAGEMU> return null;." );
      return null;
    }
    catch (IOException ioe)
    {
      ServerLog.errorln("SAGEMU> Failed to write persistence script: "+ioe.getMessage());
      DebugLog.printStackTrace(ioe);
      // With a caller's writer, one failure retries in self-built mode and returns that text
      // instead; inside the retry sw is set, so a second failure ends at null.
      if (sw == null) {
        //retry
        return configAsScript(null);
      }
    }
    catch (ParserConfigurationException e)
    {
      ServerLog.errorln("SAGEMU> Failed to write persistence script: "+e.getMessage());
      DebugLog.printStackTrace(e);
      if (sw == null) {
        //retry
        return configAsScript(null);
      }
    }
    // Reached only when the self-built attempt itself failed.
    DebugLog.debug("SAGEMU> return null" );
    return null;
  }

  /**Init. from a system dependent configuration file.
   * @param path - the file path*/
  private void initFromFile(String path)
  {
    //let's see whether it contains anything meaningful
    configFile = new File(path);
    // A missing file is not an error: nothing is loaded, and the first write creates the file.
    if(!configFile.exists())
    {
      ServerLog.println("SAGEMU> '"+configFile.getAbsolutePath()+"' doesn't exist, assuming plain machine.");
      return;
    }
    // The dialog repeats until the path is a readable regular file; the only other way out is the
    // cancel branch, which calls Cleanup.exit.
    while(!configFile.isFile() || !configFile.canRead())
      configFileNotReadable();

    ServerLog.println("SAGEMU> Loading known environments from "+configFile.getPath());
    //read in the file
    Document doc = null;
    try
    {
      // Parse failures are only logged, leaving doc null for the check below.
      doc = parseXml(configFile);
  	} catch (ParserConfigurationException e)
    {
      ServerLog.logException("SAGEMU> ", e);
    } catch (SAXException e) 
    {
      ServerLog.logException("SAGEMU> ", e);
    } catch (IOException e) 
    {
      ServerLog.logException("SAGEMU> ", e);
    }
    if(doc == null)
    {
      ServerLog.errorln("SAGEMU> Attempted to read sagconf document, but got nothing.");
      return;
    }
  
    Element root = doc.getDocumentElement();
    // A well-formed file with any other root element is ignored as a whole.
    if(!root.getTagName().equals("sagconf"))
    {
      ServerLog.errorln("SAGEMU> Attempted to read sagconf document, but it contains something else.");
      return;
    }

    // getElementsByTagName searches all descendants in document order, not just direct children of
    // the root.
    NodeList lstChildNodes = root.getElementsByTagName("environment");
    if (lstChildNodes != null){
      int nbrChildNodes = lstChildNodes.getLength();
      if(nbrChildNodes < 1){
        ServerLog.errorln("SAGEMU> Attempted to read sagconf document, but it does not contain environments.");
        return;
      }

      for(int i = 0; i < lstChildNodes.getLength(); i++)
      {
        Element e = (Element)lstChildNodes.item(i);
        String idStr = e.getAttribute("id");
        NodeList pathElement = e.getElementsByTagName("path");
        // An environment with no path child is skipped silently, and only the first path is used;
        // for example, id=" 3 " with path " /opt/x " becomes newSE("3", "/opt/x").
        if(pathElement.getLength() >= 1)
        {
          String pathStr = pathElement.item(0).getTextContent();
          if(idStr == null)
            ServerLog.errorln("SAGEMU> environment ("+pathStr+") without id!");
          else if(pathStr == null)
            ServerLog.errorln("SAGEMU> no path to environment "+idStr+"!");
          else
            newSE(idStr.trim(), pathStr.trim());
        }
      }
      return;
    }
    // Reached only when the element list itself is null.
    ServerLog.errorln("SAGEMU> Attempted to read sagconf document, but it does not contain environments.");
    return;
  }
  
  /*put up a 'retry/cancel' dialogbox; cancelling exits the installation*/
  private void configFileNotReadable()
  {
    // The message text comes from the installer's resource bundle, with the file path filled into
    // it.
    ResourceBundle resourceBundle = ServerSideUtils.installerAccess.getResourceBundle();
    String message = DistManUtils.msg(resourceBundle,
          "SAGEnvironmentManagerUnix.configFileNotReadable",
          configFile.getAbsolutePath());

    // Any answer other than OK, including closing the dialog, logs the problem and calls
    // Cleanup.exit(1).
    int option = ServerSideUtils.retryCancelDialog(ServerSideUtils.installerAccess,
      ServerSideUtils.installerAccess.getPanel(), message);

    //retry?
    if(option != JOptionPane.OK_OPTION)
    {
      ServerLog.errorln("SAGEMU> The installation user has no permissions"+
                        " to read the config file '"+configFile.getAbsolutePath()+"'!");
      Cleanup.exit(1); 
    }
  }
  
	private boolean dumpToFile()
  {
		//check if we have the permission to create the file at all
		File pdir = configFile.getParentFile();
		// Both the backup rename and creating the new file need write permission on the directory,
		// so without it the method gives up before touching anything.
		if (!pdir.canWrite())
    {
			ServerLog.warnln("SAGEMU> No permission to create the file "+configFile.getAbsolutePath()+" directly!");
			return false;
		}

		//create backup
		String fname = configFile.getPath();
		File backup = new File(fname+"~");
		// The old "~" backup is deleted, then the current file is renamed to it. If either step
		// fails, only a warning is logged and the write goes ahead over the original path; a
		// missing config file simply takes the "could not create backup" branch.
		if (backup.exists() && !backup.delete())
			ServerLog.warnln("SAGEMU> Could not remove old sagconf backup!");
		else if (!configFile.renameTo(backup))
			ServerLog.warnln("SAGEMU> Could not create sagconf backup!");
		else
    {
      DebugLog.debug("SAGEMU> Backed up sagconf file: "+configFile.getPath());
			// A File is only a path, so this points at the original name, which the rename has
			// just freed for the new file.
			configFile = new File(fname);
    }

    //serialize as XML
    FileWriter fw = null;
    boolean result ;
    try
    {
      fw = new FileWriter(configFile);
  		envs2XML(fw);
      DebugLog.debug("SAGEMU> Created sagconf file: "+configFile.getPath());
      result = true;
    }
    catch (IOException ioe)
    {
      ServerLog.errorln("SAGEMU> Could not write sagconf file: "+ioe.getMessage());
      DebugLog.printStackTrace(15, ioe);
      result = false;
    }
    catch (ParserConfigurationException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
      result = false;
    } finally {
      // The writer is closed even when envs2XML threw; a failure while closing is swallowed and
      // does not change result.
      if(fw != null){
        try {
          fw.close();
        } catch (IOException e) {
          //---just close it---
        }
      }
    }
    return result;
	}

	/**
	 * Builds <sagconf> holding one <environment id=...><path>...</path></environment> per entry,
	 * after sorting the shared SAGEnvironments list in place by idComparator, then serializes it
	 * to w. Serializer failures arrive only through serializationFailed and are rethrown as
	 * IOException, so callers handle them like any other write error.
	 */
	private void envs2XML(Writer w) throws IOException, ParserConfigurationException
  {
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.envs2XML()" );

      DocumentBuilderFactory domFactory =  DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = domFactory.newDocumentBuilder();
    Document doc = builder.newDocument();

    Element root = doc.createElement("sagconf");
    doc.appendChild(root);

    // sort up here!   
    Collections.sort(SAGEnvironments, idComparator); 
    //add current list (SAGEnvironments) to sagconf.xml
    int iSize = SAGEnvironments.size(); 
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.envs2XML()iSize = "+iSize);
    for (int i = 0 ; i < iSize; i++) 
    {
      SAGEnvironment se = (SAGEnvironment)SAGEnvironments.get(i);
      Element env =  doc.createElement("environment");
      env.setAttribute("id", se.getIDasString());
      Element elemPath =  doc.createElement("path");
      Text txtPath =  doc.createTextNode(se.getPath());
      elemPath.appendChild(txtPath);
      env.appendChild(elemPath);
      root.appendChild(env);
    }
     DebugLog.debug(15, "SAGEnvironmentManagerUnix.envs2XML()root.getChildNodes().getLength() = "+root.getChildNodes().getLength());
    // Reset before each run, because the serializer paths report failure only by setting this
    // flag, never by throwing.
    serializationFailed = false;
    // On IBM JVMs the Xalan serializer is tried first, with JAXP as the fallback; elsewhere JAXP
    // runs first, and callSunXmlTransformer falls back to Xalan itself.
    if (isIBMJava()) {
      callIBMJavaXalanSerializer(doc, w);
    } else {
      callSunXmlTransformer(w, doc);
    }
    if (serializationFailed)
      throw new IOException("Could not serialize sagconf.xml");
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.envs2XML() FINISHED" );
  }
  /**
   * Any failure from dumpDOM, whether a checked exception, a runtime exception or an Error,
   * triggers the Xalan fallback. serializationFailed is set only when that fallback fails too, and
   * OutOfMemoryError and ThreadDeath are rethrown instead of retried.
   */
  public void callSunXmlTransformer(Writer w, Document doc) throws OutOfMemoryError, ThreadDeath{
    try {
      dumpDOM(doc, w);
    }
    catch (TransformerConfigurationException e) 
    {
      if(serializeDomUsingXalanIfExists(doc, w) == false) {
        serializationFailed = true;
        ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
        DebugLog.printStackTrace(15, e);
      }
    }
    catch (TransformerFactoryConfigurationError e) 
    {
      if(serializeDomUsingXalanIfExists(doc, w) == false) {
        serializationFailed = true;
        ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
        DebugLog.printStackTrace(15, e);
      }
    }
    catch (TransformerException e) 
    {
      if(serializeDomUsingXalanIfExists(doc, w) == false) {
        serializationFailed = true;
        ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
        DebugLog.printStackTrace(15, e);
      }
    }
    catch(Exception e){
      if(serializeDomUsingXalanIfExists(doc, w) == false) {
        serializationFailed = true;
        ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
        DebugLog.printStackTrace(15, e);
      }
    }
    catch(Throwable th){
      if(th instanceof OutOfMemoryError){
        throw (OutOfMemoryError)th;
      }
      if(th instanceof ThreadDeath){
        throw (ThreadDeath)th;
      }
      if(serializeDomUsingXalanIfExists(doc, w) == false) {
        serializationFailed = true;
        ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+th.getMessage());
        DebugLog.printStackTrace(15, th);
      }
    }
  }
  /**
   * Does a case-insensitive substring test on java.vm.vendor, then on java.fullversion; for
   * example, "IBM Corporation" upper-cases to a string that contains "IBM".
   */
  private boolean isIBMJava(){
    String strVmVendor = System.getProperty("java.vm.vendor");
    if((strVmVendor != null) && (strVmVendor.toUpperCase().indexOf("IBM") >= 0)){
      return true;
    }
    String strFullVer = System.getProperty("java.fullversion");
    if((strFullVer != null) && (strFullVer.toUpperCase().indexOf("IBM") >= 0)){
      return true;
    }
    return false;
  }
  private void callIBMJavaXalanSerializer(Document doc, Writer w){
    // try the Xalan serializer first, fall back to the JAXP transformer
    if(serializeDomUsingXalanIfExists(doc, w)){
      return;
    }
    // Runs only when the Xalan serializer reported failure.
    callSunXmlTransformer(w, doc);
  }

  /**
   * Marks every environment currently in the list; entries that are already persistent are left
   * alone.
   */
  private void setPersistenceStatus()
  {
    for (int i = 0 ; i < SAGEnvironments.size(); i++) 
    {
      SAGEnvironment se = (SAGEnvironment)SAGEnvironments.get(i);
      if (!se.isPersistent())
        se.setPersistent(true);
    }
  }
  /**
	 * Given a file, parse it and return the DOM document
	 * @param fileXmlFileName xml file
	 * @return Document
	 */
  public static Document parseXml(File fileXmlFileName)throws ParserConfigurationException, SAXException, IOException{
  	  // If the parser rejects one of the feature names, the exception skips the remaining
  	  // setFeature calls in this block, and the factory keeps its defaults for those.
  	  final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
      // don't resolve external entities or DTDs
      try {
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
        // feature not supported by this parser; keep its defaults
      }
	    DocumentBuilder db = domFactory.newDocumentBuilder();
      // Malformed XML raises SAXException and read errors raise IOException; both go back to the
      // caller.
      return db.parse(fileXmlFileName);
  }
  /**
   * newTransformer() with no stylesheet copies the DOM unchanged. The Xalan-namespaced properties
   * ask for four-space indentation. ENCODING only sets the declared encoding here, because the
   * Writer decides the actual characters-to-bytes step.
   */
  public static void dumpDOM(Node n, Writer out) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException, IOException
  {
    StreamResult sr=new StreamResult( out);
    TransformerFactory trf=TransformerFactory.newInstance();
    Transformer tr=trf.newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    tr.setOutputProperty(OutputKeys.METHOD, "xml");
    tr.setOutputProperty(OutputKeys.INDENT, "yes");
    tr.setOutputProperty("{http://xml.apache.org/xslt}content-handler","org.apache.xalan.serialize.SerializerToXML");
    tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    tr.transform(new DOMSource(n),sr);
  }
  public static void dumpDOM(Node n, OutputStream out) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException
  {
    // With a byte stream, the transformer encodes the output as UTF-8 itself.
    StreamResult sr=new StreamResult( out);
    TransformerFactory trf=TransformerFactory.newInstance();
    Transformer tr=trf.newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    tr.setOutputProperty(OutputKeys.METHOD, "xml");
    tr.setOutputProperty(OutputKeys.INDENT, "yes");
    tr.setOutputProperty("{http://xml.apache.org/xslt}content-handler","org.apache.xalan.serialize.SerializerToXML");
    tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    tr.transform(new DOMSource(n),sr);
  }
  /**
   * Returns true only when serializeDom completed. Any failure, including the Xalan serializer
   * classes being absent (ClassNotFoundException), is logged and gives false, except
   * OutOfMemoryError and ThreadDeath, which propagate.
   */
  private static boolean serializeDomUsingXalanIfExists(Document doc,Writer out){
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.serializeDomUsingXalanIfExists()");
    try {
      serializeDom(doc,out);
      return true;
    } catch (SecurityException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (IllegalArgumentException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (ClassNotFoundException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (NoSuchMethodException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (IllegalAccessException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (InvocationTargetException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (NoSuchFieldException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    } catch (IOException e) {
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+e.getMessage());
      DebugLog.printStackTrace(15, e);
    }
    catch (Throwable th){
      if(th instanceof OutOfMemoryError){
        throw (OutOfMemoryError)th;
      }
      if(th instanceof ThreadDeath){
        throw (ThreadDeath)th;
      }
      ServerLog.errorln("SAGEMU> Could not write sagconf.xml file: "+th.getMessage());
      DebugLog.printStackTrace(15, th);
    }
    DebugLog.debug(15, "return false;");
    return false;
  }
  /**
   * Reaches the org.apache.xml.serializer classes only by reflection, so this class has no
   * compile-time dependency on them. The chain is: Method.XML, then the default properties for it,
   * then a serializer from SerializerFactory, then setWriter(out), then
   * asDOMSerializer().serialize(doc).
   */
  private static void serializeDom(Document doc,Writer out) throws ClassNotFoundException, SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, IOException{
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.serializeDom()");
    final Class clazXmlMethod = Class.forName("org.apache.xml.serializer.Method");
    // Reads the static Method.XML constant, which is passed to getDefaultMethodProperties next.
    final Object objXmlMethod = getStaticField(clazXmlMethod, "XML");
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.serializeDom()objMethod = "+objXmlMethod);
    
     Object[] arrParams = {objXmlMethod};
    final Class clazOutputPropertiesFactory = Class.forName("org.apache.xml.serializer.OutputPropertiesFactory");
    // The parameter type is given explicitly as String, so the lookup does not depend on the
    // constant's runtime class.
    final Object objProperties =  invokeStaticMethod(clazOutputPropertiesFactory, "getDefaultMethodProperties", arrParams, new Class[]{String.class});
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.serializeDom()objProperties = "+((Properties)objProperties));
    final Class clazSerializerFactory = Class.forName("org.apache.xml.serializer.SerializerFactory");
    final Method methodGetSerializer = clazSerializerFactory.getMethod("getSerializer", new Class[]{Properties.class});
    // For a static method, Method.invoke ignores the receiver, so passing the Class object is
    // harmless.
    final Object objSerializer = methodGetSerializer.invoke(clazSerializerFactory, new Object[]{objProperties});
    
    DebugLog.debug(15, "SAGEnvironmentManagerUnix.serializeDom()objSerializer.getClass().getName() = "+objSerializer.getClass().getName());
    Class[] arrParamClasses = {Writer.class};
    // setWriter is looked up on the serializer's runtime class, and it routes all output into the
    // caller's writer.
    Method method = objSerializer.getClass().getMethod("setWriter", arrParamClasses);
    Object[] setWriterArgs =  {out};
    method.invoke(objSerializer, setWriterArgs);
    
    // With an empty argument array, getParamClasses yields no parameter types, which matches the
    // no-argument asDOMSerializer().
    final Object objDOMSerializer = invokeMethod(objSerializer, "asDOMSerializer", new Object[0]);
    Class clazDomSerializer = objDOMSerializer.getClass();
    // serialize(Node) writes the whole document to the writer set above.
    final Method methodDomSerializer = clazDomSerializer.getMethod("serialize", new Class[] {Node.class});
    
    methodDomSerializer.invoke(objDOMSerializer, new Object[] {doc});
     DebugLog.debug(15, "SAGEnvironmentManagerUnix.serializeDom()FINISHED");
  }
   /**
    * getDeclaredField sees only fields declared in claz itself, not inherited ones; for a static
    * field, Field.get ignores its argument.
    */
   private static Object getStaticField(Class claz, String strFieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
    final Field declaredField = claz.getDeclaredField(strFieldName);
    return declaredField.get(claz);
  }
   
   

  private static Object invokeStaticMethod(Class objClass, String strMethodName, Object[] arrParams, Class[] arrParamClasses) 
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException 
  {
    // getMethod finds only public methods, inherited ones included, whose parameter types match
    // exactly.
    final Method method = objClass.getMethod(strMethodName, arrParamClasses);
    return method.invoke(objClass, arrParams);
  }
  private static Object invokeStaticMethod(Class objClass, String strMethodName, Object[] arrParams) 
    throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
  {
    // Parameter types are taken from the runtime classes of the arguments themselves.
    final Class[] arrParamClasses = getParamClasses(arrParams);
    return invokeStaticMethod(objClass, strMethodName, arrParams, arrParamClasses);
  }
  private static Object invokeMethod(Object objMethodOwner, String strMethodName, Object[] arrParams) 
  throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
  {
    final Class objClass = objMethodOwner.getClass();
    // The lookup uses the owner's runtime class, not a declared interface type.
    return invokeMethod(objClass, objMethodOwner, strMethodName, arrParams);
  }
  private static Object invokeMethod(Class objClass, Object objMethodOwner, String strMethodName, Object[] arrParams) 
    throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
  {
    final Class[] arrParamClasses = getParamClasses(arrParams);
    final Method method = objClass.getMethod(strMethodName, arrParamClasses);
    return method.invoke(objMethodOwner, arrParams);
  }
  /**
   * A null array gives an empty type list. Every element must be non-null, and each one
   * contributes its exact runtime class; for example, a String argument yields String.class, so a
   * method declared with a supertype or primitive parameter would not be matched.
   */
  private static Class[] getParamClasses(Object[] arrParams) 
  {
    if (arrParams == null) return new Class[0];
    int iLength = arrParams.length;
    Class[] arrParamClasses = new Class[iLength];
    for (int i = 0; i < iLength; i++) 
    {
      Object obj = arrParams[i];
      arrParamClasses[i] = obj.getClass(); 
    }
    return arrParamClasses;
  }
  
}
