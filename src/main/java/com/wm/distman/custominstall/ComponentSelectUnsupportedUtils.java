/*
 * Decides whether a component can be installed on this platform, and builds the text shown when it
 * cannot, by reading the component's properties and calling a method named there through
 * reflection. The method's target is either a new instance of the class in "platformCheckClass"
 * or, when that property is unset, the component's root-locale resource bundle.
 * isPlatformSupported first asks twoArgumentCheckMethod which signature to use, then goes through
 * invokeMethod, so the target object is resolved twice per check. Each shown fallback
 * (image-writer install, unset property, class not found, null or wrong-typed result) answers
 * "supported" or keeps the bundle text.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccessLimited;
import com.wm.distman.install.InstallerProductProps;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

public class ComponentSelectUnsupportedUtils {

  protected InstallerProductProps ipp;
  protected IInstallerAccess installerAccess;
  /**
   * Loaded with Class.forName for the reflective signatures and compared by name against parameter
   * types when scanning for the two-argument form.
   */
  public static final String ACCESS_CLASS="com.wm.distman.install.IInstallerAccess";
  
  public ComponentSelectUnsupportedUtils(IInstallerAccess installerAccess) {
    ServerLog.println("CSUU> init component select unsupported utils");
    this.installerAccess=installerAccess;
    this.ipp=installerAccess.getInstallerProductProps();
  }

  public boolean isPlatformSupported(String comp) {
    // Image-writer installs skip every platform check and report the component as supported.
    if(installerAccess.isImageWriterInstall()) {
      return true;
    }
    String checkMethod=ipp.getProp(comp,"platformCheckMethod");
    if(checkMethod==null) {
      return true;
    } else {
      DebugLog.println("CSUU> isPlatformSupported ... props set for "+comp);
    }
    Object o=null;
    try {
      // A true result means the target has a public (IInstallerAccess, String) method, so the
      // component name goes in as the second argument; otherwise only the access object is passed.
      if(twoArgumentCheckMethod(comp,checkMethod)) {
        // The method receives an InstallerAccessLimited wrapper, never the installerAccess field
        // itself.
        o=invokeMethod(comp,checkMethod,
                       new Class[]{Class.forName(ACCESS_CLASS),Class.forName("java.lang.String")},
                       new Object[]{new InstallerAccessLimited(installerAccess),comp});
      } else {
        o=invokeMethod(comp,checkMethod,
                     new Class[]{Class.forName(ACCESS_CLASS)},
                     new Object[]{new InstallerAccessLimited(installerAccess)});
      }
    }
    catch(ClassNotFoundException cnfe) {
      DebugLog.println("CSUU> isPlatformSupported: Cannot find class? "+cnfe);
      return true;
    }
    // A null or non-Boolean result counts as supported, so only an explicit Boolean false blocks
    // the component.
    if(o==null) {
      return true;
     } else {
      if (!(o instanceof Boolean)) return true;
       DebugLog.println("CSUU> return "+((Boolean)o).booleanValue());
       return ((Boolean)o).booleanValue();
    }
  }
  
  public String getPlatformNotSupportedMessage(String comp) {
    // An unset property or missing bundle gives an empty string here rather than null.
    String msg=getProductString(comp,"platformCheckMessage");
    DebugLog.println("CSUU> Message is "+msg);
    if(msg==null) {
      return null;
    } 
    // Optional hook that may replace the bundle text; without it the text is returned as is.
    String checkMethod=ipp.getProp(comp,"platformCheckMessageMethod");
    DebugLog.println("CSUU> Method [optional] is "+checkMethod);
    if(checkMethod==null) {
      return msg;
    }
    Class classes[] = new Class[3];
    Object args[] = new Object[3];
    Object o=null;
    try {
      // the allowable method signature
      // that is
      // String method(IInstallerAccess,String,String);  
      classes[0]=Class.forName(ACCESS_CLASS);
      classes[1]=Class.forName("java.lang.String");
      classes[2]=classes[1];
      args[0]=new InstallerAccessLimited(installerAccess);
      // The hook gets the raw property value (the bundle key) as its second argument and the
      // resolved text as its third.
      args[1]=ipp.getProp(comp,"platformCheckMessage");
      args[2]=msg;
      o=invokeMethod(comp,checkMethod,classes,args);
    }
    catch(ClassNotFoundException cnfe) {
      DebugLog.println("CSUU> Cannot find class? "+cnfe);
      return msg;
    }
    // A null or non-String result keeps the bundle text.
    if(o==null) {
      return msg;
    } else {
      if(!(o instanceof String)) return msg;
       return (String)o;
    } 
  }

  /**
   * Returns null only when "platformCheckLabel" is unset; otherwise the property value is used as
   * a key into the component's bundle.
   */
  public String getPlatformNotSupportedLabel(String comp) {
    String label=ipp.getProp(comp,"platformCheckLabel");
    if(label==null) {
      DebugLog.println("CSUU> no custom label set on "+comp);
      return null;
    } 

    String msg=getProductString(comp,"platformCheckLabel");

    DebugLog.println("CSUU> Message Label is "+msg);
    return msg;
  }

  /**
   * Resolves the target object, class property first and resource bundle second, and returns null
   * without invoking anything when neither can be obtained; callers treat that null as the default
   * outcome.
   */
  protected Object invokeMethod(String comp,String checkMethod,
                                Class argClasses[],Object args[]) {
    Object invokeObject=null;
    String checkMethodClass=ipp.getProp(comp,"platformCheckClass");
    if(checkMethodClass!=null) {
      invokeObject=
        DistManUtils.constructObject(installerAccess.getInstallerClassLoader(),
                                     checkMethodClass,
                                     null,
                                     null,
                                     true);
      if(invokeObject==null) {
        DebugLog.println("CSUU> cannot find default resource bundle for component "+comp);
        return null;
      }
    } else {      
      // The empty language and country give the root locale, so the check runs against the default
      // bundle whatever the user's locale.
      invokeObject=ipp.getProductResourceBundle(comp,new Locale("",""));
      if(invokeObject==null) {
        DebugLog.println("CSUU> cannot find default resource bundle for component "+comp);
        return null;
      }
    }
    return DistManUtils.invokeMethod(checkMethod,argClasses,invokeObject,args);    
  }

  protected String getProductString(String product,String prop) {
    ResourceBundle resBund=ipp.getProductResourceBundle(product);
    return getProductStringInResourceBundle(product,prop,resBund);
  }

  /**
   * Looks up the value of the property, not the property name, as the bundle key; a
   * NullPointerException from that lookup is logged and the empty default is returned.
   */
  protected String getProductStringInResourceBundle(String product,String prop,
                                                    ResourceBundle resBund) {
    String displayName=ipp.getProp(product,prop);
    String displayText="";
    if(resBund!=null && displayName!=null) {
      try {
        DebugLog.println("CSUU> Lookup message "+displayName+" in resource Bundle "+resBund.getClass().getName());
        displayText=DistManUtils.msg(resBund,displayName);
      } catch (NullPointerException npe) {
        DebugLog.println(0,"CSUU> WARNING Lookup message "+displayName+" in resource Bundle "+resBund.getClass().getName()+" produces NullPointerException "+npe.getMessage());
      }
    }
    return displayText;
  }

  /**
   * Resolves the same target as invokeMethod and returns true at the first public method whose
   * parameters are exactly (IInstallerAccess, String); for example, a target declaring
   * check(IInstallerAccess, String) makes isPlatformSupported pass the component name.
   */
  private boolean twoArgumentCheckMethod(String comp,String checkMethod) {
    // The bundle is fetched first and replaced when "platformCheckClass" is set, which gives the
    // same precedence as invokeMethod.
    Object invokeObject=ipp.getProductResourceBundle(comp,new Locale("",""));
    String checkMethodClass=ipp.getProp(comp,"platformCheckClass");
    if(checkMethodClass!=null) {
      invokeObject=
        DistManUtils.constructObject(installerAccess.getInstallerClassLoader(),
                                     checkMethodClass,
                                     null,
                                     null,
                                     true);
    } 
    if(invokeObject==null) {
      return false;
    }

    Method methods[]=invokeObject.getClass().getMethods();
    if(methods==null) {
      return false;
    }
    for(int i=0;i<methods.length;i++) {
      DebugLog.println("CSUU> check method "+methods[i].getName());
      Class params[]=methods[i].getParameterTypes();
      if(params!=null) {
        DebugLog.println("CSUU> check method "+methods[i].getName()+
                         " has len of "+params.length);
        if(params.length==2) {
          if(params[0].getName().equals(ACCESS_CLASS) &&
             params[1].getName().equals("java.lang.String")) {
            DebugLog.println("CSUU> found a 2 argument platformCheckMethod");
            return true;
          }
        }
      }         
    }
    return false;
  }
}
