/*
 * Serves the UPnP discovery documents over the web-service layer: a device description at
 * description.xml, a service description (SCPD) at the service path, and control and
 * event-subscription endpoints that only log. Each description request builds a fresh tree of
 * inner serializable objects from the request Host header and the RootDeviceInfo cached at
 * construction, then writes that tree into a new DOM Document through XmlDocument. The service
 * URLs published in the device description come from the same constants that name the web methods,
 * so renaming a method constant moves both the endpoint and the advertised link. When the Host
 * header carries no port, the port is read from the shared preferences.
 */
package com.obtazo.android.neroconnect.services.ssdpservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.android.neroconnect.services.RootDeviceInfo;
import com.obtazo.android.webservice.RegisteredService;
import com.obtazo.android.webservice.ServiceRPCHelper;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.xmlhelper.XmlDocument;

import java.util.Vector;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The advertised URLs assume each web method is reached at SERVICE_NAME followed by "/" and the
 * method's annotated name.
 */
@WebService
public class SsdpService implements RegisteredService {
  
  static public Logger log = Logger.getLogger(SsdpService.class.getSimpleName());
  
  /**
   * Worked out once at class load from this class. It is the first path segment of the three
   * service URLs below, so those links hold only while it matches the path the web methods are
   * served under.
   */
  private static final String SERVICE_NAME = ServiceRPCHelper.getRPCServiceName(SsdpService.class);
  
  protected final Context mContext;

  protected final RootDeviceInfo mDeviceInfo;
  
  /**
   * Read on every description request for the HTTP port, and handed to ServerController once to
   * build mDeviceInfo.
   */
  private SharedPreferences mPreferences;
  
  // always re add to the description!
  public static final String MODEL_DESCRIPTION_ADD_TEXT = "_NeroWiFi2.0";
  
  /**
   * Written as the UPC element of the device description.
   */
  public static final String UPNP_DEVICE_UPC = "nero-com:device:AndroidPhone:1";
  
  public static final String UPNP_DEVICE_DESCRIPTION = "description.xml";
  public static final String UPNP_DEVICE_TYPE = "schemas-upnp-org:device:Basic:1";
  
  public static final String UPNP_SERVICE_DESCRIPTION = "service";
  public static final String UPNP_SERVICE_CONTROL = "control";
  public static final String UPNP_SERVICE_EVENT = "subscribeEvent";

  public static final String UPNP_SERVICE_SERVICETYPE = "nero-com:service:MobileSyncServer:1";
  public static final String UPNP_SERVICE_SERVICEID = "nero-com:serviceID:dae45013-d265-4960-8982-3ea287bee2e0";
  
  
  public static final String UPNP_SERVICE_ID = "default"; // used as the "key" parameter of the service URLs
  
        
  public static final String UPNP_SERVICE_DESCRIPTION_URL = SERVICE_NAME + "/" + UPNP_SERVICE_DESCRIPTION + "?key=" + UPNP_SERVICE_ID;
  public static final String UPNP_SERVICE_CONTROL_URL = SERVICE_NAME + "/" + UPNP_SERVICE_CONTROL + "?key=" + UPNP_SERVICE_ID;
  
  public static final String UPNP_SERVICE_EVENT_URL = SERVICE_NAME + "/" + UPNP_SERVICE_EVENT + "?key=" + UPNP_SERVICE_ID;

  /**
   * mPreferences must be assigned before getCurrentDeviceInfo uses it. The device info is fetched
   * only here, so this instance keeps serving the same values for as long as it lives.
   */
  public SsdpService(Context inContext) {
    mPreferences = PreferenceManager.getDefaultSharedPreferences(inContext);
    mDeviceInfo = ServerController.getCurrentDeviceInfo(inContext, mPreferences);
    mContext = inContext;
  }
  
  /** Called when the service is registered. */

  @Override
  public void onRegister() {
    // on register
  }

  /** Called when the service is unregistered. */
  @Override
  public void onUnregister() {
    // on unregister
  }


  /** return the device description.
   * 
   * @param inHost - value of the Host header of the request.
   * @return the UPnP device description document
   * @throws ServiceException
   */
  @WebMethod(name=UPNP_DEVICE_DESCRIPTION, readOnly=true)
  public Document description(@WebParam(name="Host",type=WebParam.Type.HEADER) String inHost) throws ServiceException {
    
    if (inHost.contains(":") == false) { // need to add port
      //append the current running port to Host
      String port = mPreferences.getString(mContext.getString(R.string.libneroconnect_pref_httpPort_key), null);
      inHost = inHost + ":" + port;
    }
    
    ClientDevice device = new ClientDevice(mDeviceInfo, inHost);
    /* generate XML document */
    Document xmlDoc = device.toXmlDocument();
    
    return xmlDoc;
  }
  
  
  /** return the service description.
   * 
   * @param inKeepAliveKey - value of the "key" parameter.
   * @param inHost - value of the Host header of the request.
   * @return the UPnP service description document
   * @throws ServiceException
   */
  @WebMethod(name=UPNP_SERVICE_DESCRIPTION, readOnly=true)
  public Document description(@WebParam(defaultValue="", name="key") String inKeepAliveKey, 
      @WebParam(name="Host",type=WebParam.Type.HEADER) String inHost) throws ServiceException {  

    // Same port completion as in the device description handler.
    if (inHost.contains(":") == false) { // need to add port
      //append the current running port to Host
      String port = mPreferences.getString(mContext.getString(R.string.libneroconnect_pref_httpPort_key), null);
      inHost = inHost + ":" + port;
    }
    
    inHost = "http://" + inHost + "/";
    
    ServiceDescr service = new ServiceDescr(UPNP_SERVICE_ID, inHost);
    /* generate XML document */
    Document xmlDoc = service.toXmlDocument();
    
    return xmlDoc;
    
  }


  /** dummy control handler, only logs the call.
   * 
   * @param inSoapActionReturnReq - entire soap request as per SOAP spec.
   * @throws ServiceException
   */
  @WebMethod(name=UPNP_SERVICE_CONTROL, readOnly=true)
  public void control(
      @WebParam(defaultValue="", name="key") 
      String inKeepAliveKey, 
      @WebParam(name="Host",type=WebParam.Type.HEADER) String inHost,
      @WebParam(name="MAN", optional = true,type=WebParam.Type.HEADER) String inMan,
      @WebParam(name="CONTENT-TYPE", optional = true,type=WebParam.Type.HEADER) String inType,
      @WebParam(name="SOAPACTION", optional = true, type=WebParam.Type.HEADER) String inSoapAction,
      @WebParam(name="body",type=WebParam.Type.BODY) String inSoapActionReturnReq
            ) throws ServiceException {
    
    // Only the key is logged, at warning level. The method returns nothing, so the response
    // carries no SOAP body.
    log.warning("called (dummy) control: " + inKeepAliveKey);
  }
  
  /** dummy event subscription handler, only logs the call.
   * 
   * @param inKeepAliveKey - value of the "key" parameter.
   * @throws ServiceException
   */
  @WebMethod(name=UPNP_SERVICE_EVENT, readOnly=true)
  public void subscribeEvent(
      @WebParam(defaultValue="", name="key") String inKeepAliveKey 
            ) throws ServiceException {
    // for the moment do nothing
    
    log.warning("called (dummy) control: " + inKeepAliveKey);
  }

  /**
   * The caller creates and names the element and passes it in, so each implementation writes only
   * its child content, never its own tag. For example, Device fills an element that ClientDevice
   * has already named "device".
   */
  interface XmlSerializable {
      public void toXmlElement(Element e);
  }
  
  /**
   * Adds toXmlDocument, which creates the document with its namespaced root element and then fills
   * that root through toXmlElement.
   */
  interface XmlSerializableRoot {
      public void toXmlElement(Element e);
      public Document toXmlDocument();
  }

  
  /* Root device description */
  class ClientDevice implements XmlSerializableRoot {
      public SpecVersion specVersion;
      public String mURLbase;
      public Device device;
      
      public ClientDevice(RootDeviceInfo inDeviceInfo, String inHostNameRef) {
      // only 1 service to keep it simple
        
        String hostNameRef="http://" + inHostNameRef + "/";
       
        // Major 1, minor 0.
        specVersion = new SpecVersion(); // use default values
        mURLbase = hostNameRef;
        device = new Device(inDeviceInfo);
        Service service = new Service(hostNameRef);
        device.serviceList = new Vector<Service>();       
        device.serviceList.add(service);

        // Must run after the Device constructor, which sets presentationURL to an empty string.
        device.presentationURL = hostNameRef;
      }
    
      /**
       * Children are written in the order specVersion, URLbase, device, the order the UPnP device
       * description lists them.
       */
      public void toXmlElement(Element e){
          Element element;
          element = XmlDocument.createChild(e, "specVersion", null);
          specVersion.toXmlElement(element);
          
          XmlDocument.createChild(e, "URLbase", mURLbase);
    
          element = XmlDocument.createChild(e, "device", null);
          device.toXmlElement(element);
      }
      
      public Document toXmlDocument() {
        // The root element is "root" in the UPnP device namespace, and the whole tree is written
        // beneath it.
        Document xmlDoc = XmlDocument.createDocument("root", "urn:schemas-upnp-org:device-1-0");
        toXmlElement(xmlDoc.getDocumentElement());
        
        return xmlDoc;
      }
  }
  
  /**
   * The same default 1.0 version is used by both the device and the service documents.
   */
  class SpecVersion implements XmlSerializable {
      public int major = 1;
      public int minor = 0;
    
      public void toXmlElement(Element e){
          XmlDocument.createChild(e, "major", String.valueOf(major));
          XmlDocument.createChild(e, "minor", String.valueOf(minor));
      }
  }
 
  class Device implements XmlSerializable {
    /**
     * Gives "urn:schemas-upnp-org:device:Basic:1".
     */
    public String deviceType = "urn:" + UPNP_DEVICE_TYPE;
    public String friendlyName;
    public String manufacturer;
    public String manufacturerURL;
    public String modelDescription;
    public String modelName;
    public String modelNumber;
    public String modelURL;
    public String serialNumber;
    public String udn;
    public String upc;

    Device(RootDeviceInfo inDeviceInfo) {
      friendlyName = inDeviceInfo.friendlyName;
      manufacturer = inDeviceInfo.manufacturer;
      manufacturerURL = "http://www.vendor.example";
      // For example, a modelDescription of "Phone" becomes "Phone_NeroWiFi2.0".
      modelDescription = inDeviceInfo.modelDescription + MODEL_DESCRIPTION_ADD_TEXT; // need to add this. 
      modelName = inDeviceInfo.modelName;
      modelNumber = inDeviceInfo.modelNumber;
      modelURL = "http://www.vendor.example";
      serialNumber = inDeviceInfo.serialNumber ;
      // For example, a uuid value u becomes "uuid:u" in the UDN element.
      udn = "uuid:" + inDeviceInfo.uuid;
      upc = UPNP_DEVICE_UPC;
      
      presentationURL = "";
      
      // prefer the manufacturer reported by the platform, if available
      try {
        // Reads Build.MANUFACTURER through reflection. On success it replaces the manufacturer
        // taken from inDeviceInfo; if any of the four caught exceptions is thrown, the device-info
        // value stays.
        manufacturer = Build.class.getField("MANUFACTURER").get(null).toString();  
      }catch(IllegalArgumentException ex){
        
      }catch(SecurityException ex){
        
      }catch(IllegalAccessException ex){
        
      }catch(NoSuchFieldException ex){
        
      }
      
    }
    
    
    /**
     * In this file only serviceList is ever filled, by ClientDevice. iconList and deviceList stay
     * null, so their wrapper elements are not written.
     */
    public Vector<Icon> iconList;
    
    public Vector<Service> serviceList;
    
    public Vector<EmbeddedDevice> deviceList;
    
    public String presentationURL;

    /**
     * Text fields are written in a fixed order, then the optional lists, and presentationURL
     * always last.
     */
    public void toXmlElement(Element e){
        XmlDocument.createChild(e, "deviceType", deviceType);
        XmlDocument.createChild(e, "friendlyName", friendlyName);
        XmlDocument.createChild(e, "manufacturer", manufacturer);
        XmlDocument.createChild(e, "manufacturerURL", manufacturerURL);
        XmlDocument.createChild(e, "modelDescription", modelDescription);
        XmlDocument.createChild(e, "modelName", modelName);
        XmlDocument.createChild(e, "modelNumber", modelNumber);
        XmlDocument.createChild(e, "modelURL", modelURL);
        XmlDocument.createChild(e, "serialNumber", serialNumber);
        XmlDocument.createChild(e, "UDN", udn);
        XmlDocument.createChild(e, "UPC", upc);

        Element element;
    
        // A null list leaves out the whole wrapper element. An empty but non-null list writes an
        // empty wrapper.
        if (iconList != null){
  
            element = XmlDocument.createChild(e, "iconList", null);
            for (Icon item: iconList)
                item.toXmlElement(XmlDocument.createChild(element, "icon", null));
        }
            
        if (serviceList != null) {
            element = XmlDocument.createChild(e, "serviceList", null);
            for (Service item: serviceList)
                item.toXmlElement(XmlDocument.createChild(element, "service", null));
        }
            
        if (deviceList != null) {
            element = XmlDocument.createChild(e, "deviceList", null);
            for (EmbeddedDevice item: deviceList)
                item.toXmlElement(XmlDocument.createChild(element, "device", null));
        }
    
        XmlDocument.createChild(e, "presentationURL", presentationURL);
    }
  }
 
  // place holder
  class Icon implements XmlSerializable {
    public String mimetype;
    public String width;
    public String height;
    public String depth;
    public String url;
    
    public Icon(String iconJson) {
      
    }

    /**
     * Each field becomes a child element of the same name inside the "icon" element that Device
     * creates.
     */
    public void toXmlElement(Element e){
        XmlDocument.createChild(e, "mimetype", mimetype);
        XmlDocument.createChild(e, "width", width);
        XmlDocument.createChild(e, "height", height);
        XmlDocument.createChild(e, "depth", depth);
        XmlDocument.createChild(e, "url", url);
    }
  }
 
  // place holder
  class EmbeddedDevice implements XmlSerializable {

    EmbeddedDevice(String iconJson) {
    }

    /**
     * Writes no children, so each entry in deviceList would produce an empty "device" element.
     */
    public void toXmlElement(Element e){
        
    }
  }

  class Service implements XmlSerializable {

    /**
     * Gives "urn:nero-com:service:MobileSyncServer:1". serviceId is built the same way from
     * UPNP_SERVICE_SERVICEID.
     */
    public String  serviceType = "urn:" + UPNP_SERVICE_SERVICETYPE;
    public String serviceId = "urn:" + UPNP_SERVICE_SERVICEID;
    public String scpdurl;
    public String controlURL;
    public String eventSubURL;
    
    Service(String baseDomain) {
      scpdurl = baseDomain + UPNP_SERVICE_DESCRIPTION_URL;
      controlURL = baseDomain + UPNP_SERVICE_CONTROL_URL;
      eventSubURL = baseDomain + UPNP_SERVICE_EVENT_URL;
    }

    public void toXmlElement(Element e){
        XmlDocument.createChild(e, "serviceType", serviceType);
        XmlDocument.createChild(e, "serviceId", serviceId);
        XmlDocument.createChild(e, "SCPDURL", scpdurl);
        XmlDocument.createChild(e, "controlURL", controlURL);    
        XmlDocument.createChild(e, "eventSubURL", eventSubURL);
    }
  }

  /**
   * One entry of the SCPD serviceStateTable. Its fields map to the sendEvents attribute and to the
   * name, dataType, defaultValue and allowedValueList children.
   */
  class ServiceStateVariable implements XmlSerializable {
    public Boolean mSendEvents;
    public String mName;

    public String mDataType; // UPnP data type name, e.g. "string"

    public String mDefaultValue;
    public Vector<String> mAllowedValueList; // these are the values

    
    public void toXmlElement(Element e) {
        // The flag becomes the attribute text "yes" or "no".
        e.setAttribute("sendEvents", mSendEvents ? "yes" : "no");

        XmlDocument.createChild(e, "name", mName);
        XmlDocument.createChild(e, "dataType", mDataType);        
        XmlDocument.createChild(e, "defaultValue", mDefaultValue);
        
        // Without a list, no allowedValueList element is written. Otherwise each value gets its
        // own allowedValue child, in list order.
        if (mAllowedValueList != null) {
          Element nested = XmlDocument.createChild(e, "allowedValueList", null);          
          for ( String value: mAllowedValueList) {
           XmlDocument.createChild(nested, "allowedValue", value);
          }
        }
    }
    
  }

  /**
   * Holds only the spec version and the state table; no other SCPD sections are produced.
   */
  class ServiceDescr implements XmlSerializableRoot {
    
    public SpecVersion mSpecVersion=new SpecVersion();
    
    /* state variable to show nero-connect is running */
    public Vector<ServiceStateVariable> mServiceStateTable;
    
    
    /**
     * The table always holds one variable: "state", of type string, whose default and only allowed
     * value is "running".
     */
    public ServiceDescr(String key, String baseUrl) {
      
      String strRunningState = "running";
      
      ServiceStateVariable item = new ServiceStateVariable();
      item.mSendEvents = false;
      item.mName = "state";
      item.mDataType = "string";
      item.mDefaultValue = strRunningState;
      item.mAllowedValueList = new Vector<String>();
      item.mAllowedValueList.add(strRunningState);
      mServiceStateTable = new Vector<ServiceStateVariable>();
      mServiceStateTable.add(item);
    }

    /**
     * Writes specVersion first, then serviceStateTable, with one serviceStateVariable child per
     * table entry.
     */
    public void toXmlElement(Element e){
        Element element;
        element = XmlDocument.createChild(e, "specVersion", null);
        mSpecVersion.toXmlElement(element);
        
        
        if (mServiceStateTable != null) {
          element = XmlDocument.createChild(e, "serviceStateTable", null);          
          for (ServiceStateVariable item: mServiceStateTable) {
            item.toXmlElement(XmlDocument.createChild(element, "serviceStateVariable", null));
          }
        }
    }
    
    public Document toXmlDocument() {
      // The root element is "scpd" in the UPnP service namespace, and toXmlElement fills it.
      Document xmlDoc = XmlDocument.createDocument("scpd", "urn:schemas-upnp-org:service-1-0");
      toXmlElement(xmlDoc.getDocumentElement());
      
      return xmlDoc;
    }
}
  

}
