/*
 * Prepares message content for sending and adds tracking to it. A static block loads the
 * link-insert query and system settings once, and exits the process if any of them fails.
 * initProperty builds a per-schedule tracking URL prefix. After stripping mapped images,
 * execute_ContentProcess uses that prefix to rewrite http links into click-tracking URLs and to
 * insert hidden open-tracking images before the closing body tag. The rewritten links are then
 * stored as rows through StroreTrackingInfoToDB, and the inherited TMP_BUFFER is reset and reused
 * at each of these steps.
 */
package mercury.contents.auto.producer;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.producer.CommonContentPD;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsPreparedStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

public class BasicContentPD	extends CommonContentPD	{
    private static final Logger log = LoggerFactory.getLogger(BasicContentPD.class);

	protected static String	CONTENT_STORE_DIRECTORY	= null;
	protected static String	TR_URL					= null;
	protected static String	QUERY_INSERT_LINK_INFO	= null;
	protected static String AMC_URL					= null;
	protected static String AMC_SID					= null;
	
	protected String	INSTANCE_TR_URL	= null;
	
	static	{
		try	{
			/**********************************************************************************************
			 * sql properties 파일에서
			 ***********************************************************************************************/
    		QUERY_INSERT_LINK_INFO	= SqlManager.getQuery("COMMON", "QUERY_INSERT_LINK_INFO");
    		
			/**********************************************************************************************
			 * system properties 파일에서 
			 ***********************************************************************************************/
    		CONTENT_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");
			// The placeholders here are left unfilled for a later substitution step; if
			// tracking.url yields null, concat throws and the catch ends the process.
			TR_URL	= eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&p_id=${p_id}&m_id=${m_id}&s_tp=${s_type}&");
            AMC_URL = "https://trk-amc.example/amc.gif?";
            AMC_SID = eMsSystem.getProperty("amc.sid");

		}catch(Exception e)	{
			log.error(e.getMessage());
			// Any failed setting stops the whole JVM, since every instance depends on these
			// statics.
			System.exit(1);
		}
	}

	@Override
	protected void initProperty(Properties p_prop) throws Exception	{
		super.initProperty(p_prop);

		POST_ID	= SCHEDULE_INFO.getProperty("POST_ID");
		
		setName(POST_ID + " 's BasicContentPD");
		
		// E.g. POST_ID P7 gives P7_real_ followed by the serial date string from Cal.
		WORK_FILE_ID						= POST_ID+"_real_"+Cal.getSerialDate();

		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(TR_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
		TMP_BUFFER.append("&");
		// When QUE_CLOSE_DATE is absent, the close value comes from Cal.getAddDayDate(7) instead.
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(7))));
		// Built once per schedule and shared by every click link and the open image, each of which
		// appends its own kind and ids.
		INSTANCE_TR_URL	= TMP_BUFFER.toString();
		
		// ${...} keys in the attachment query are filled from SCHEDULE_INFO at setup.
		instance_ATTACH_CONTENT_SELECT_QUERY	= StringUtil.ConvertString(SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_ATTACH_CONTENT"), SCHEDULE_INFO, "${", "}");
		
	}

	@Override
	protected String execute_ContentProcess(String source) throws Exception	{
		if(log.isDebugEnabled())	{
			log.debug("src=>{}", source);
		}
		
		String strip_img_source	= MappingImgStripper.process(source);
		
		if(log.isDebugEnabled())	{
			log.debug("result=>{}", strip_img_source);
		}
		
		// Tracking is added only when TRACKING_YN is Y and CONTENT_TYPE is H. Otherwise the
		// stripped source is returned, including when either value is absent and the defaults N
		// and T apply.
		if(SCHEDULE_INFO.getProperty("TRACKING_YN", "N").equalsIgnoreCase("Y"))	{
			if(SCHEDULE_INFO.getProperty("CONTENT_TYPE", "T").equalsIgnoreCase("H"))	{
				StringBuffer buffer	= null;
				try	{
					// A fresh buffer per call holds each click URL, while TMP_BUFFER collects the
					// whole rewritten body.
					buffer	= new StringBuffer(1024);
					
					return execute_ContentTrackingParsing(strip_img_source, buffer);
				}finally	{
					buffer = null;
				}
			}
		}
		
		return strip_img_source;
	}
	
	/**
	 * Defaults to a single space when MAPPINGHEADER is not set.
	 */
	@Override
	protected String getMappingHeader() throws Exception	{		return SCHEDULE_INFO.getProperty("MAPPINGHEADER", " ");	}
	
	protected String execute_ContentTrackingParsing(String source, StringBuffer tmpBuffer) throws Exception	{
		String __FINAL_OUTPUT__	= source;

		// Click tracking is a separate switch. When CLICK_YN is not Y, links are left as they are,
		// but the open-tracking images below are still added.
		if(SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y"))	{
			
			LinkParser	__LINK_PARSER__	= new LinkParser();
			
			__LINK_PARSER__.parse(__FINAL_OUTPUT__);
			
			LinkContent	__LINK_CONTENT__= null;
			
			Object		__LINK_ELEMENT__= null;
			
			TMP_BUFFER.setLength(0);
			
			Iterator	__ITERATOR__	= __LINK_PARSER__.iterator();
			
			while(__ITERATOR__.hasNext())	{
				
				__LINK_ELEMENT__	= __ITERATOR__.next();
				
				// Only LinkContent elements whose URL starts with http, which also matches https,
				// are rewritten; everything else is copied unchanged.
				if(__LINK_ELEMENT__ instanceof LinkContent)	{
					__LINK_CONTENT__	= (LinkContent) __LINK_ELEMENT__ ;
					
					if(__LINK_CONTENT__.getUrl().startsWith("http"))	{
						
						tmpBuffer.setLength(0);
						
						// The click URL is INSTANCE_TR_URL, then kind C, the encoded and plain
						// link id, the site and web keys, the optional message type pair, an
						// enc_email placeholder and finally the original URL.
						tmpBuffer.append(INSTANCE_TR_URL);
						
						tmpBuffer.append("&");
						
						tmpBuffer.append(TrackingInfoConvertor.enc_KIND("C"));
						
						tmpBuffer.append("&");
						
						tmpBuffer.append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));
						
						tmpBuffer.append("&c_id=");
						
						tmpBuffer.append(__LINK_CONTENT__.getID());
						
						tmpBuffer.append("&amc_s_key=");
                        tmpBuffer.append(SCHEDULE_INFO.getProperty("AMC_SITE_KEY", ""));
                        tmpBuffer.append("&amc_c_key=");
                        tmpBuffer.append(SCHEDULE_INFO.getProperty("AMC_WEB_KEY", ""));

                        // The message type parameters are added only when both MSG_TYPE and
                        // MSG_TYPE_SEQ are present.
                        if(SCHEDULE_INFO.getProperty("MSG_TYPE") != null && SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") != null){
	                        tmpBuffer.append("&msg_type=");
	                        tmpBuffer.append(SCHEDULE_INFO.getProperty("MSG_TYPE"));
	                        tmpBuffer.append("&msg_type_seq=");
	                        tmpBuffer.append(SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"));
                        }
                        
						tmpBuffer.append("&enc_email=${enc_email}");
						
						tmpBuffer.append("&URL=");
						
						tmpBuffer.append(__LINK_CONTENT__.getUrl());
						
						// The link element is emitted through getLinkConvert with the tracking URL
						// built above.
						TMP_BUFFER.append(__LINK_CONTENT__.getLinkConvert(tmpBuffer.toString()));
					}	else	{
						
						TMP_BUFFER.append(__LINK_ELEMENT__.toString());
						
						// Removing non-http elements leaves only rewritten LinkContent items in
						// the parser. StroreTrackingInfoToDB relies on this, because it casts
						// every item to LinkContent.
						__ITERATOR__.remove();
					}
				}	else	{
					TMP_BUFFER.append(__LINK_ELEMENT__.toString());
					
					__ITERATOR__.remove();
				}
			}
			// The rewritten body must be copied out here, because TMP_BUFFER is cleared again
			// below.
			__FINAL_OUTPUT__	= TMP_BUFFER.toString();
			
			// Rows are stored before the parser is cleared, since the parser itself is the list
			// being stored.
			StroreTrackingInfoToDB(__LINK_PARSER__);
			
			__LINK_PARSER__.clear();
		}
		
		String	head	= null;
		String	tail	= null;
		
		// E.g. for <html><body>x</body></html> the index is 13, so head ends after x and tail
		// starts at </body. With no tag (-1), or a tag at index 0, the images go at the very end.
		int		idxBodyEnd	= __FINAL_OUTPUT__.toLowerCase().indexOf("</body");
	
		if(idxBodyEnd>0)	{
			head	= __FINAL_OUTPUT__.substring(0, idxBodyEnd);
			tail	= __FINAL_OUTPUT__.substring(idxBodyEnd);
		}	else	{
			head	= __FINAL_OUTPUT__;
			tail	= "";
		}
		

		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(head);
		// A hidden div holds the tracking images; the first image uses INSTANCE_TR_URL with kind
		// O.
		TMP_BUFFER.append("<div style=\"display:none\">");
		TMP_BUFFER.append("<IMG width=0 height=0 src=\"");
		TMP_BUFFER.append(INSTANCE_TR_URL);
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("O"));

		TMP_BUFFER.append("\">");
		
        // This branch is always taken, so the second image is added to every tracked HTML message.
        if(true){// AMC 웹 트랙킹
			TMP_BUFFER.append("<IMG width=0 height=0 src='");
	        TMP_BUFFER.append(AMC_URL);
	        TMP_BUFFER.append("sid="); TMP_BUFFER.append(AMC_SID);
	        TMP_BUFFER.append("&"); TMP_BUFFER.append("p=w");
	        TMP_BUFFER.append("&"); TMP_BUFFER.append("t=opn");
	        // If AMC_WEB_KEY is absent, StringBuffer appends the text null.
	        TMP_BUFFER.append("&"); TMP_BUFFER.append("key="); TMP_BUFFER.append(SCHEDULE_INFO.getProperty("AMC_WEB_KEY"));
	        TMP_BUFFER.append("&"); TMP_BUFFER.append("msgKey=");
	        // msgKey is MSG_TYPE and MSG_TYPE_SEQ joined by an underscore when both exist, e.g. A
	        // and 3 give A_3; otherwise it is POST_ID.
	        if(SCHEDULE_INFO.getProperty("MSG_TYPE") != null && SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") != null){
	        	TMP_BUFFER.append(SCHEDULE_INFO.getProperty("MSG_TYPE")); TMP_BUFFER.append("_"); TMP_BUFFER.append(SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"));
	        }else{
	        	TMP_BUFFER.append(SCHEDULE_INFO.getProperty("POST_ID"));
	        }
	        
	        TMP_BUFFER.append("&"); TMP_BUFFER.append("data="); 
	        // Only the literal JSON pieces are URL-encoded; the ${...} placeholders stay raw so a
	        // later substitution can fill them.
	        TMP_BUFFER.append(URLEncoder.encode("{\"p_id\":\"")); TMP_BUFFER.append("${POST_ID}");  TMP_BUFFER.append(URLEncoder.encode("\",")); 
	        TMP_BUFFER.append(URLEncoder.encode("\"m_id\":\"")); TMP_BUFFER.append("${TMS_M_ID}");  TMP_BUFFER.append(URLEncoder.encode("\",")); 
	        TMP_BUFFER.append(URLEncoder.encode("\"enc_email\":\"")); TMP_BUFFER.append("${enc_email}");  TMP_BUFFER.append(URLEncoder.encode("\"}"));
	        
	        TMP_BUFFER.append("&"); TMP_BUFFER.append("userId="); TMP_BUFFER.append("${TMS_M_ID}");
	        TMP_BUFFER.append("'>");
		}
        
		
		TMP_BUFFER.append("</div>");
		
		TMP_BUFFER.append(tail);
		
		return TMP_BUFFER.toString();
	}
	
	/**
	 * Inserts one row per remaining link. A copy of SCHEDULE_INFO fills the query's schedule
	 * values, and only CLICK_ID, CLICK_DESC and LINK_URL change per link.
	 */
	protected void StroreTrackingInfoToDB(List __LINK_INFOS__) throws Exception	{
		refreshDBConnection();
		eMsPreparedStatement	__PS_INSERT_LINK_INFO__	= null;
		
		try	{
			__PS_INSERT_LINK_INFO__	= new eMsPreparedStatement(QUERY_INSERT_LINK_INFO, "${", "}");
			
			__PS_INSERT_LINK_INFO__.connectTo(EMS_CONNECTION);
			
			LinkContent	__LINK_CONTENT__	= null;
			
			String		__TMP_CONTENT__		= null;
			
			Properties	__LINK_UPDATE_PROPERTIES__ = new Properties();
			
			__LINK_UPDATE_PROPERTIES__.putAll(SCHEDULE_INFO);
			
			Iterator	__ITERATOR__	= __LINK_INFOS__.iterator();
			
			while(__ITERATOR__.hasNext())	{
				
				__LINK_CONTENT__	= (LinkContent) __ITERATOR__.next();
				
				__TMP_CONTENT__		= __LINK_CONTENT__.getContent();
				
				// Link text longer than eMsLocale.LINK_LENGTH_LIMIT is cut to that many characters
				// before it is stored.
				if(__TMP_CONTENT__.length()>eMsLocale.LINK_LENGTH_LIMIT)	{
					__TMP_CONTENT__	= __TMP_CONTENT__.substring(0, eMsLocale.LINK_LENGTH_LIMIT);
				}
				
				__LINK_UPDATE_PROPERTIES__.setProperty("CLICK_ID", __LINK_CONTENT__.getID());
				__LINK_UPDATE_PROPERTIES__.setProperty("CLICK_DESC", __TMP_CONTENT__);
				__LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL", __LINK_CONTENT__.getUrl());
				
				if(log.isDebugEnabled())	{	log.debug("ID: " + __LINK_CONTENT__.getID());			}
				if(log.isDebugEnabled())	{	log.debug("Content: " + __TMP_CONTENT__);				}
				if(log.isDebugEnabled())	{	log.debug("URL:  " + __LINK_CONTENT__.getUrl());		}
				
				try	{
					__PS_INSERT_LINK_INFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);
				}catch(SQLException e)	{
					// A failed row is logged and skipped, so the other links are still stored.
					log.error(getName() + e);
				}
			}
		}catch(Exception e)	{
			throw e;
		}	catch(Throwable e)	{
			// Throwables that are not Exceptions are rethrown as an Exception carrying only their
			// text.
			throw new Exception(e.toString());
		}	finally	{
			// If building the statement failed, closing the null reference throws, and that is
			// ignored here.
			try{	__PS_INSERT_LINK_INFO__.close(); }catch(Exception e)	{}
		}
	}
}
