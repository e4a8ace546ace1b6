/*
 * Builds the fixed table of trace points that the renderer looks up by message number. The
 * constructor fills one static Hashtable by calling the init methods in order and then adds a
 * sentinel entry. getKeys, handleGetObject and getContents all read that same table. Each
 * construction replaces the table with a fresh one, so every instance reads whatever the newest
 * instance built. Keys are the decimal text of the negative short message number, such as
 * "-30000", so callers must build keys with Integer.toString(number), as the renderer does.
 */
package com.ibm.MQIsdp.trace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Package-private: only classes in this package, such as the renderer, can create or query it.
 */
class MQeTraceResource 
{/**
* Standard SCCS version identifier.
*/
static public short[] version = { 2, 0, 0, 0};
 
 /**
   * Current fully-packaged version of this build, in the form {m,r,c,d} where m=Major, r=Minor, c=Change, d=dash; corresponding to the version string "m.r.c[.d]"
   */
  static public short[] buildVersion = { 1, 0, 0, 0};
  /**
   * Current full name of this build
   */
  static public String buildName = "JMQISDPV1_0";
  /**
   * Static and shared by all instances. It stays null until the first constructor runs, so the
   * init methods must not be called before it is assigned.
   */
  private static Hashtable tracePointsTable = null;

    /**
     * Each init method only puts entries, so running the init methods in a different order leaves
     * the same contents as long as no two use the same key. A repeated key would keep only the
     * later entry.
     */
    private void init31() {
	// The last argument is the groups bitmask that the renderer's loadResourceTable tests against
	// each group's single-bit mask. Here 1048588 is 1048576 + 8 + 4, so the point joins API, EXIT
	// and ENTRY.
	tracePointsTable.put("-16200",new MQeTracePoint((short)-16200,"setting/clearing a class alias from=# to=#","MQe","alias(String,Strig)",(short)647,1048588L));
    }
    
    private void init41() {
	// 1048580 is 1048576 + 4, which places this entry point in API and ENTRY. The matching exit
	// point below uses 1048584, which is 1048576 + 8, for API and EXIT.
	tracePointsTable.put("-21300",new MQeTracePoint((short)-21300,"entered","MQeTrace","void setFilter(long)",(short)499,1048580L));
        tracePointsTable.put("-21301",new MQeTracePoint((short)-21301,"exited","MQeTrace","void setFilter(long)",(short)514,1048584L));
    }
    
    private void init45() {
	// The text keeps # markers. The renderer's getMessage hands its values array to the point so
	// the message can be built from it.
	tracePointsTable.put("-23400",new MQeTracePoint((short)-23400,"Trace File Header. MagicNumber=# FormatVersion=# Version=# Release=# Modification=# Fix=# MQe.sccsid=#","MQeTraceFromBinary","void processHeader(ByteArrayInputStream in,PrintStream outStream,MQeTraceRenderer renderer)",(short)239,2097152L));
        // 2097154 is 2097152 + 2, so this point belongs to INFO and WARNING. Every other point in
        // this method and in init46 is INFO only.
        tracePointsTable.put("-23401",new MQeTracePoint((short)-23401,"Trace file ended unexpectedly. It wasn't closed.","MQeTraceFromBinary","void unexpectedEndOfFileReached(PrintStream outStream, MQeTraceRenderer renderer)",(short)288,2097154L));
    }
    
    private void init46() {
	tracePointsTable.put("-24000",new MQeTracePoint((short)-24000,"Trace file closed due to it wrapping to another file.","MQeTraceToBinaryFile","boolean writeRecord(byte[])",(short)411,2097152L));
        tracePointsTable.put("-24001",new MQeTracePoint((short)-24001,"Trace file closed due to trace being stopped in orderly manner.","MQeTraceToBinaryFile","boolean off()",(short)501,2097152L));
        tracePointsTable.put("-24002",new MQeTracePoint((short)-24002,"Closing trace file because MQeTraceToBinaryFile is being garbage collected.","MQeTraceToBinaryFile","unknown",(short)532,2097152L));
    }
    
    private void init58() {
	// The -30000/-30001 pair shares the same text and method. Only the bitmask tells them apart:
	// 1048580 means API plus ENTRY, and 1048584 means API plus EXIT.
	tracePointsTable.put("-30000",new MQeTracePoint((short)-30000,"connect w/o keepalive","ClientMQIsdp","int connect(String,boolean,short) throws Exception",(short)150,1048580L));
        tracePointsTable.put("-30001",new MQeTracePoint((short)-30001,"connect w/o keepalive","ClientMQIsdp","int connect(String,boolean,short) throws Exception",(short)177,1048584L));
        
        tracePointsTable.put("-30002",new MQeTracePoint((short)-30002,"connect with keepalive","ClientMQIsdp","int connect(String,boolean,short,String,int,String,boolean) throws Exception",(short)199,1048580L));
        tracePointsTable.put("-30003",new MQeTracePoint((short)-30003,"connect with keepalive","ClientMQIsdp","int connect(String,boolean,short,String,int,String,boolean) throws Exception",(short)225,1048584L));

        tracePointsTable.put("-30004",new MQeTracePoint((short)-30004,"connectionLost","ClientMQIsdp","int connectionLost() throws Exception",(short)249,2097152L));

        tracePointsTable.put("-30005",new MQeTracePoint((short)-30005,"disconnect","ClientMQIsdp","int disconnect() throws Exception",(short)268,1048580L));
        tracePointsTable.put("-30006",new MQeTracePoint((short)-30006,"disconnect","ClientMQIsdp","int disconnect() throws Exception",(short)281,1048584L));

        tracePointsTable.put("-30007",new MQeTracePoint((short)-30007,"publish","ClientMQIsdp","int publish(String,byte[],int,boolean) throws Exception",(short)405,1048580L));
        tracePointsTable.put("-30008",new MQeTracePoint((short)-30008,"publish","ClientMQIsdp","int publish(String,byte[],int,boolean) throws Exception",(short)440,1048584L));

        tracePointsTable.put("-30009",new MQeTracePoint((short)-30009,"publishArrived","ClientMQIsdp","int publishArrived(String,byte[],int,boolean) throws Exception",(short)465,1048580L));
        tracePointsTable.put("-30010",new MQeTracePoint((short)-30010,"publishArrived","ClientMQIsdp","int publishArrived(String,byte[],int,boolean) throws Exception",(short)477,1048584L));

        tracePointsTable.put("-30011",new MQeTracePoint((short)-30011,"subscribe","ClientMQIsdp","int subscribe(String[],int[]) throws Exception",(short)600,1048580L));
        tracePointsTable.put("-30012",new MQeTracePoint((short)-30012,"subscribe","ClientMQIsdp","int subscribe(String[],int[]) throws Exception",(short)649,1048584L));

        tracePointsTable.put("-30013",new MQeTracePoint((short)-30013,"unsubscribe","ClientMQIsdp","int unsubscribe(String[]) throws Exception",(short)668,1048580L));
        tracePointsTable.put("-30014",new MQeTracePoint((short)-30014,"unsubscribe","ClientMQIsdp","int unsubscribe(String[]) throws Exception",(short)713,1048584L));
        // Points from here to the end of this method carry 2097152 alone, so loadResourceTable
        // adds them only to the INFO group.
        tracePointsTable.put("-30015",new MQeTracePoint((short)-30015,"doConnect - Create new retry thread","MQIpdpClient","int doConnect(MQIpdpConnect,boolean,short) throws Exception",(short)149,2097152L));  
        tracePointsTable.put("-30016",new MQeTracePoint((short)-30016,"doConnect - Reuse retry thread","MQIpdpClient","int doConnect(MQIpdpConnect,boolean,short) throws Exception",(short)168,2097152L));  
        tracePointsTable.put("-30017",new MQeTracePoint((short)-30017,"CONNACK received - return code:#","MQIpdpClient","void process(MQIpdpConnack)",(short)370,2097152L));
        tracePointsTable.put("-30018",new MQeTracePoint((short)-30018,"PUBACK received msgid:#","MQIpdpClient","void process(MQIpdpPuback)",(short)388,2097152L));
        tracePointsTable.put("-30019",new MQeTracePoint((short)-30019,"PUBCOMP received msgid:#","MQIpdpClient","void process(MQIpdpPubcomp)",(short)402,2097152L));
        tracePointsTable.put("-30020",new MQeTracePoint((short)-30020,"PUBLISH received msgid:#, QoS:#, Retained:#","MQIpdpClient","void process(MQIpdpPublish)",(short)418,2097152L));
        // The text starts with a # marker, so the first supplied value appears before "sent".
        tracePointsTable.put("-30021",new MQeTracePoint((short)-30021,"# sent msgid:#","MQIpdpClient","void process(MQIpdpPublish)",(short)439,2097152L)); 
        tracePointsTable.put("-30022",new MQeTracePoint((short)-30022,"PUBREC received, PUBREL sent msgid:#","MQIpdpClient","void process(MQIpdpPubrec)",(short)480,2097152L));
        tracePointsTable.put("-30023",new MQeTracePoint((short)-30023,"PUBREL received, PUBCOMP sent msgid:#","MQIpdpClient","void process(MQIpdpPubrel)",(short)503,2097152L));
        tracePointsTable.put("-30024",new MQeTracePoint((short)-30024,"SUBACK received msgid:#","MQIpdpClient","void process(MQIpdpSuback)",(short)548,2097152L));
        tracePointsTable.put("-30025",new MQeTracePoint((short)-30025,"UNSUBACK received msgid:#","MQIpdpClient","void process(MQIpdpUnsuback)",(short)563,2097152L));
        tracePointsTable.put("-30026",new MQeTracePoint((short)-30026,"PUBLISH sent msgid:#, QoS:#, Retained:#","MQIpdpClient","int publish(String,byte[],int,boolean)",(short)591,2097152L)); 
        tracePointsTable.put("-30027",new MQeTracePoint((short)-30027,"Listener thread started","MQIpdpClient","void run()",(short)626,2097152L));   
        tracePointsTable.put("-30028",new MQeTracePoint((short)-30028,"Listener thread terminated","MQIpdpClient","void run()",(short)693,2097152L));
        tracePointsTable.put("-30029",new MQeTracePoint((short)-30029,"SUBSCRIBE sent msgid:#","MQIpdpClient","int subscribe(String[],int[]) throws Exception",(short)722,2097152L)); 
        tracePointsTable.put("-30030",new MQeTracePoint((short)-30030,"UNSUBSCRIBE sent msgid:#","MQIpdpClient","int unsubscribe(String[]) throws Exception",(short)785,2097152L));   
        tracePointsTable.put("-30031",new MQeTracePoint((short)-30031,"MQIpdpRetry retrying #, msgid:#","MQIpdpRetry","void notifyEvent() throws Exception",(short)135,2097152L)); 
        tracePointsTable.put("-30033",new MQeTracePoint((short)-30033,"SocketRead error:#","MQIpdp","MQIpdpPacket readPacket() thows Exception",(short)388,2097152L)); 
         tracePointsTable.put("-30034",new MQeTracePoint((short)-30034,"SocketWrite error:#","MQIpdp","void writePacket() thows Exception",(short)575,2097152L)); 
    }
    
   	
	/**
	 * Constructor.
	 * Call these methods to initialise the resource bundle
	 * 
	 */

	public MQeTraceResource() {
		// Assigning a new Hashtable here discards whatever an earlier instance built. This lets
		// the renderer construct a resource on every lookup and still see a complete table, not
		// entries added twice.
		tracePointsTable = new Hashtable();
		init31();
		init41();
		init45();
		init46();
		// Must come after the assignment above, because every init method writes into
		// tracePointsTable.
		init58();
/*
*	Add the Dummy trace point to represent the maximum 
*	possible message number 
*/		
	       tracePointsTable.put("-32767",new MQeTracePoint((short)-32767,"Maximum possible value of Message number",null,"Information",(short) 0,0L));
	}
	
	/*
	*	@return	Hashtable	A hashtable corresponding to the Messages available
	*/
	public Hashtable getContents() {
		// Returns the shared table itself, so anything a caller puts in or removes is seen by
		// every instance until the next construction replaces it.
		return tracePointsTable;
	}
	
	/*
	*	@return	Enumeration	Used to get the Keys available in the Hashtable
	*/
	public Enumeration getKeys() {
		// The renderer's loadResourceTable walks these keys and fetches each point through
		// handleGetObject.
		return tracePointsTable.keys();
	}
	
	/*
	*	@return	Object	Used to return the Object based on the key passed
	*/
	public Object handleGetObject(String id) {
		// Returns null for an unknown key. The renderer's getTracePoint relies on that null to
		// fall back to its own added points, and addTracePoint relies on it to allow a new number.
		return tracePointsTable.get(id);
	}
	
	
	
}
