package com.ibm.MQIsdp.trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

/**
 * This class handles the rendering of short trace format into a user
 * readable form.
 * <p>
 * The renderer uses the message number as a key to look up the trace point
 * in the trace resource table, and builds the message text from it.
 * </p>
 * <p>
 * This class provides a skeleton to make groups and adds groups and tracepoints to the group and returns the appropriate message.
 *
 */
public class MQeTraceRenderer
{/**
* Standard SCCS version identifier.
*/
static public short[] version = { 2, 0, 0, 2};
 
  

/*
 *
 * This constant holds the number of Groups defined.
 */
  static int size = 0;

	/**
	 * This Hashtable is to hold the Groups
	 */
	
	static Hashtable Groups = new Hashtable();
    /**
     * Holds trace points brought in by added groups, keyed by the decimal string of their message
     * number. Unlike Groups it belongs to each renderer, so points added through one renderer are
     * not seen by getTracePoint on another.
     */
    Hashtable tracePoints = new Hashtable();
  


	/**
	 * This constant holds a type filter for inclusion of ERROR information
	 */
	private static final char GROUP_ERROR_CODE =  'E';
    
    /**
     * This constant holds a type filter for inclusion of WARNING information
     */
    private static final char GROUP_WARNING_CODE =  'W';

    /**
     * This constant holds a type filter for inclusion of ENTRY information
     */
    private static final char GROUP_ENTRY_CODE =  '>';

    /**
     * This constant holds a type filter for inclusion of EXIT information
     */
    private static final char GROUP_EXIT_CODE =  '<';

    /**
     * This constant holds a type filter for inclusion of ADAPTER_CALLING information
     */
    private static final char GROUP_ADAPTER_CALLING_CODE =  'A';

    /**
     * This constant holds a type filter for inclusion of ADAPTER_RETURNED information
     */
    private static final char GROUP_ADAPTER_RETURNED_CODE =  'R';

    /**
     * This constant holds a type filter for inclusion of RULE_CALLING information
     */
    private static final char GROUP_RULE_CALLING_CODE =  'U';

    /**
     * This constant holds a type filter for inclusion of RULE_RETURNED information
     */
    private static final char GROUP_RULE_RETURNED_CODE =  'L';

    /**
     * This constant holds a type filter for inclusion of BRIDGE information
     */
    private static final char GROUP_BRIDGE_CODE =  'G';

    /**
     * This constant holds a type filter for inclusion of COMMS_OUTGOING information
     */
    private static final char GROUP_COMMS_OUTGOING_CODE =  'C';

    /**
     * This constant holds a type filter for inclusion of CHANNEL_MANAGEMENT information
     */
    private static final char GROUP_CHANNEL_MANAGEMENT_CODE =  'N';

    /**
     * This constant holds a type filter for inclusion of MESSAGE_STATE information
     */
    private static final char GROUP_MESSAGE_STATE_CODE =  'M';

    /**
     * This constant holds a type filter for inclusion of THREAD_CONTROL information
     */
    private static final char GROUP_THREAD_CONTROL_CODE =  'O';

    /**
     * This constant holds a type filter for inclusion of MESSAGE_STORE information
     */
    private static final char GROUP_MESSAGE_STORE_CODE =  'V';

    /**
     * This constant holds a type filter for inclusion of ADMINISTRATION information
     */
    private static final char GROUP_ADMINISTRATION_CODE =  'H';

    /**
     * This constant holds a type filter for inclusion of EXCEPTION information
     */
    private static final char GROUP_EXCEPTION_CODE =  'X';

    /**
     * This constant holds a type filter for inclusion of JMS information
     */
    private static final char GROUP_JMS_CODE =  'J';

    /**
     * This constant holds a type filter for inclusion of SECURITY information
     */
    private static final char GROUP_SECURITY_CODE =  'S';

    /**
     * This constant holds a type filter for inclusion of COMMS_INCOMING information
     */
    private static final char GROUP_COMMS_INCOMING_CODE =  'Y';

    /**
     * This constant holds a type filter for inclusion of TRANSACTION information
     */
    private static final char GROUP_TRANSACTION_CODE =  'Z';

    /**
     * This constant holds a type filter for inclusion of API information
     */
    private static final char GROUP_API_CODE =  'P';

    /**
     * This constant holds a type filter for inclusion of INFO information
     */
    private static final char GROUP_INFO_CODE =  'D';
    
    private static final char GROUP_MQSERIES_CODE = 'Q';

  private static final boolean DEBUG = true; 

	/**
	 *	Default constructor.
	 *	Registers the predefined trace point groups.
	 */
	public MQeTraceRenderer() {
		String name = null;
		// Groups is static: those an earlier renderer registered are put back below with their points.
		Hashtable registered = (Hashtable)Groups.clone();

		// Each group is keyed by the decimal string of its bitmask, so getGroup("4") yields ENTRY.
		// Every mask here is a distinct single bit, which lets loadResourceTable test membership
		// with one AND.
		name = new String("ERROR");	
		Groups.put(String.valueOf(1L), new MQeTracePointGroup(name,GROUP_ERROR_CODE,1L));
	
		name = new String("WARNING");
		Groups.put(String.valueOf(2L), new MQeTracePointGroup(name,GROUP_WARNING_CODE,2L));
		

		name = new String("ENTRY");
		Groups.put(String.valueOf(4L), new MQeTracePointGroup(name,GROUP_ENTRY_CODE,4L));
		
		name = new String("EXIT");
		Groups.put(String.valueOf(8L), new MQeTracePointGroup(name,GROUP_EXIT_CODE,8L));

		name = new String("ADAPTER_CALLING");
		Groups.put(String.valueOf(16L), new MQeTracePointGroup(name,GROUP_ADAPTER_CALLING_CODE,16L));

		name = new String("ADAPTER_RETURNED");
		Groups.put(String.valueOf(32L), new MQeTracePointGroup(name,GROUP_ADAPTER_RETURNED_CODE,32L));

		name = new String("RULE_CALLING");
		Groups.put(String.valueOf(64L), new MQeTracePointGroup(name,GROUP_RULE_CALLING_CODE,64L));

		name = new String("RULE_RETURNED");
		Groups.put(String.valueOf(128L), new MQeTracePointGroup(name,GROUP_RULE_RETURNED_CODE,128L));

		name = new String("BRIDGE");
		Groups.put(String.valueOf(256L), new MQeTracePointGroup(name,GROUP_BRIDGE_CODE,256L));
    
		// MQSERIES uses bit 8388608; its place in this sequence has no effect, as Hashtable keeps
		// no order.
		Groups.put(String.valueOf(8388608L), new MQeTracePointGroup("MQSERIES",GROUP_MQSERIES_CODE,8388608L)); 	

		name = new String("COMMS_OUTGOING");
		Groups.put(String.valueOf(512L), new MQeTracePointGroup(name,GROUP_COMMS_OUTGOING_CODE,512L));

		name = new String("CHANNEL_MANAGEMENT");
		Groups.put(String.valueOf(1024L), new MQeTracePointGroup(name,GROUP_CHANNEL_MANAGEMENT_CODE,1024L));

		name = new String("MESSAGE_STATE");
		Groups.put(String.valueOf(2048L), new MQeTracePointGroup(name,GROUP_MESSAGE_STATE_CODE,2048L));

		name = new String("THREAD_CONTROL");
		Groups.put(String.valueOf(4096L), new MQeTracePointGroup(name,GROUP_THREAD_CONTROL_CODE,4096L));

		name = new String("MESSAGE_STORE");
		Groups.put(String.valueOf(8192L), new MQeTracePointGroup(name,GROUP_MESSAGE_STORE_CODE,8192L));

		name = new String("ADMIN");
		Groups.put(String.valueOf(16384L), new MQeTracePointGroup(name,GROUP_ADMINISTRATION_CODE,16384L));

		name = new String("EXCEPTION");
		Groups.put(String.valueOf(32768L), new MQeTracePointGroup(name,GROUP_EXCEPTION_CODE,32768L));

		name = new String("JMS");
		Groups.put(String.valueOf(65536L), new MQeTracePointGroup(name,GROUP_JMS_CODE,65536L));

		name = new String("SECURITY");
		Groups.put(String.valueOf(131072L), new MQeTracePointGroup(name,GROUP_SECURITY_CODE,131072L));

		name = new String("COMMS_INCOMING");
		Groups.put(String.valueOf(262144L), new MQeTracePointGroup(name,GROUP_COMMS_INCOMING_CODE,262144L));

		name = new String("TRANSACTION");
		Groups.put(String.valueOf(524288L), new MQeTracePointGroup(name,GROUP_TRANSACTION_CODE,524288L));

		name = new String("API");
		Groups.put(String.valueOf(1048576L), new MQeTracePointGroup(name,GROUP_API_CODE,1048576L));

		name = new String("INFO");
		Groups.put(String.valueOf(2097152L), new MQeTracePointGroup(name,GROUP_INFO_CODE,2097152L));
		Groups.putAll(registered);
    // Taken from the table rather than counted, so it stays right when a later renderer
    // re-registers the same keys.
    size = Groups.size();
 	
  }
 
/*
 *	Adds every trace point of the trace resource table to each registered
 *	group whose bitmask is contained in the trace point's groups bitmask.
 *	Any exception is ignored.
 *
 */
  public void loadResourceTable() {	

    // Any exception abandons the load where it stands. Groups already filled keep their points,
    // and since Hashtable enumeration order is unspecified, which ones those are cannot be
    // predicted.
    try {
	    MQeTraceResource resource = new MQeTraceResource();
	    
  	    MQeTracePoint tp;

  	    Enumeration keys;

  	    String key;

  	    keys = resource.getKeys();
  	    
	    while(keys.hasMoreElements()) {
	        key = (String)keys.nextElement();
	    
		    tp = (MQeTracePoint)resource.handleGetObject(key);
		    
		    long pointBitMask = tp.getGroupsBitMask();

            MQeTracePointGroup tpg;
            Enumeration groupEnum;
            groupEnum = Groups.elements();
            
            while(groupEnum.hasMoreElements()) {
                   tpg = (MQeTracePointGroup)groupEnum.nextElement();
                   long groupBitMask = tpg.getBitMask();
                   // A point joins a group only if every bit of the group's mask is set in its own
                   // mask. Example: 1048580 = 1048576 + 4 puts a point in API and ENTRY only. The
                   // point with mask 0 joins no group, while a group registered with mask 0 would
                   // take every point.
                   if ((pointBitMask & groupBitMask) == (groupBitMask)) tpg.addTracePoint(tp);
            }	    
        }
    } catch (Exception e){
    }
}

/*
 *	This is a method to add groups
 *  Fails if a group with the same bitmask or name is already registered.
 *
 * @param	group The group to be added 
 *
 */
public boolean addGroup(MQeTracePointGroup group) {
  String bitmask;
  long bm = group.getBitMask();
  Enumeration e = Groups.keys();
  while(e.hasMoreElements()) {
     bitmask = (String)e.nextElement();
     // Rejects a clash on the exact bitmask or on the name, and two null names also count as a
     // clash. Masks that merely overlap are accepted, such as 3 against ERROR and WARNING. The
     // message names the bitMask even when the clash was on the name.
     if (bitmask.equals(String.valueOf(bm)) || Objects.equals(group.getName(), ((MQeTracePointGroup)Groups.get(bitmask)).getName())) { 
      System.out.println(bm + "This bitMask already exsists. Please give a unique bitMask");
      return false; 											 
     }  																										 
      
  }																																																																																		 
  // Add the group
	try {
    Groups.put(String.valueOf(bm), group);
    // Kept in step with the table by hand: addGroup raises it, removeGroup lowers it, the
    // constructor resets it.
    size++;
    System.out.println("size of hashtable is:"+size);
  }
	catch (NullPointerException npe) {
	  return false;
	}
	// add each trace point to the new group and the group to each trace point
	MQeTracePoint [] tps = group.getTracePoints();
	// The group is already registered here, so a failure inside this loop leaves it in Groups with
	// only some points linked. addTracePoint refuses numbers already in the resource table or
	// already added, and that result is ignored.
	for (int i=0 ; i < tps.length ; i++) {
       tps[i].addGroup(group);
       addTracePoint(tps[i]);
	}
	return true;
}


/*
 *	This is a method to remove groups
 *  Trace points left without any group are removed as well.
 *
 * @param	group The group to be removed
 *
 */
public boolean removeGroup(MQeTracePointGroup group) {
  long bitMask = group.getBitMask();
  // Lookup is by bitmask alone, so any group object with the same mask removes the registered one.
  // It is the registered instance whose points are unlinked.
  MQeTracePointGroup mqetpg = (MQeTracePointGroup)Groups.remove(String.valueOf(bitMask));
  if (null == mqetpg)
      return false;
  else {      
      MQeTracePoint [] tp = mqetpg.getTracePoints();
      for (int i=0; i < tp.length; i++) {
        tp[i].removeGroup(mqetpg);
        // Only points whose groups mask reads zero after the unlink are dropped. Points from the
        // resource table are never stored in tracePoints, so removing them here changes nothing.
        if (tp[i].getGroupsBitMask() == 0) removeTracePoint(tp[i].getMessageNumber());
      }
      size--;
      return true;
   }
}




/*
 *	This returns all registered groups
 *  
 * @return	MQeTracePointGroup []
 *
 */
public static MQeTracePointGroup [] getGroups() {
    System.out.println("Coming into the getGroups() method of MQeTraceGRoups class ");
  	Enumeration  e;
  	// This local shadows the static count and is read from the table itself, so the array matches
  	// the number of groups present at that moment. Order follows Hashtable enumeration, not
  	// registration.
  	int size = Groups.size();
  	MQeTracePointGroup grp[] = new MQeTracePointGroup[size];
  	e = Groups.elements();
  	int j =0;
    while(e.hasMoreElements()) {
         grp[j] = (MQeTracePointGroup)e.nextElement();
         j++;
    }
    return grp;	
}


/*
 *	This returns the group registered under the supplied bitmask key
 *  
 * @return	MQeTracePointGroup 
 *
 */
public static MQeTracePointGroup getGroup(String group) {
     // The key is the decimal string of the bitmask, e.g. "1024" for CHANNEL_MANAGEMENT. Returns
     // null when nothing is registered under it.
     return (MQeTracePointGroup) Groups.get(group);
}


/*
 *	This adds the supplied tracepoint to the hashtable for future use,
 *	unless it is already in the trace resource table or the hashtable.
 *  
 * @return	boolean 
 *
 */
private boolean addTracePoint(MQeTracePoint tp) {
	short msgnum = tp.getMessageNumber();

	MQeTracePoint dtp;
    MQeTraceResource resource = new MQeTraceResource();
    // A number defined in the resource table can never be overridden by an added point.
    if ( null == resource.handleGetObject(Integer.toString(msgnum))) {
      // Hashtable.put returns the entry it replaced. If one existed it is put back below, so the
      // first point stored under a number wins and the call returns false.
      if ((dtp = (MQeTracePoint)tracePoints.put(Integer.toString(msgnum),tp)) == null) {
			return true;
      }
	  else if ((dtp = (MQeTracePoint)tracePoints.put(Integer.toString(msgnum),dtp)) != null) {
	    return false;	
      }
    }
    else {
      System.out.println(" Returned without adding tp ");
  	  return false;
    }
    return false;
}


/*
 *	This removes the supplied tracepoint from the hashtable if it is stored
 *  in that.
 *  
 * @return	MQeTracePoint 
 *
 */
private MQeTracePoint removeTracePoint(short msgnum) {
    return (MQeTracePoint)tracePoints.remove(Integer.toString(msgnum));
}

 /*
 *	This method returns the trace point for the message number, looking in
 *	the trace resource table first and then in the added trace points.
 *
 * @return	MQeTracePoint
 *
 */

 public MQeTracePoint getTracePoint(short msgnum) {
    MQeTraceResource resource = new MQeTraceResource();
	MQeTracePoint tp;
    // The resource table is consulted first, so a built-in number always resolves to its built-in
    // point. Constructing MQeTraceResource here rebuilds its shared table on every lookup.
    tp = (MQeTracePoint)resource.handleGetObject(Integer.toString(msgnum));
  	if (tp == null) {
  	  tp = (MQeTracePoint)tracePoints.get(Integer.toString(msgnum));	
  	}  
    return tp;
}    
 
	/**
	 * Return the message of the trace point with the given number, built
	 * from the supplied values.
	 * <p>
	 * If no trace point is known for the number, the string forms of the
	 * values are concatenated instead.
	 * <p>
	 * 
	 * @param	messageNumber	Trace number
	 * @param	values An array of values to be inserted into the resulting message
	 */
	public String getMessage(short messageNumber,Object[] values) throws Exception {
		MQeTracePoint tp = getTracePoint(messageNumber);
		// With no known point, the values are joined by toString with no separator: {"a", Integer
		// 5} gives "a5" and an empty array gives "". A null array or a null element throws
		// NullPointerException.
		if (null == tp) {
		  StringBuffer s = new StringBuffer();
		  for(int j = 0;j < values.length;j++) {
		    s = s.append(values[j].toString());
	      }
	      return(s.toString());
		}

		return tp.getMessage(values);
				 
	}
    
    /**
    * Returns brief name of this build
    */
    public static String getBuildName() {
        return MQeTraceResource.buildName;
    }
    
    /**
    * Returns a structure containing the current fully-packaged version of this build, in the form {m,r,c,d} where m=Major, r=Minor, c=Change, d= dash;
    * corresponding to the version string \"m.r.c[.d]\"
    */
    public static short[] getBuildVersion() {
        // Returns the shared static array itself; changing an element changes it for every later
        // caller and for MQeTraceResource.buildVersion.
        return MQeTraceResource.buildVersion;
    }

}
