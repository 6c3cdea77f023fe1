/*
 * Acts as the hub between local object changes and the cluster. Outbound, the send overloads check
 * that clustering is enabled and that a receiver is registered (or the type is cached) before
 * handing an int, Object or String array to the cluster server. Inbound, the receive overloads
 * rebuild the affected object, keep the local cache in step and hand the event to each registered
 * receiver. Receivers are discovered as IClusterMsgReceiver implementors, and loadConfigs indexes
 * them into four maps: object type to receiver array for add, modify and delete, and upper-cased
 * message text to receiver array. The maps are loaded lazily on first lookup, and event codes 1, 2
 * and 3 mean add, modify and delete throughout.
 */
package com.calbedor.cluster;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ObjectTypeServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.cache.ICachedPOMgr;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: Cluster消息Center
 * </p>
 * <p>
 * Description: 本对象是整个Cluster消息处理的分发和接收中心。<br/>
 * 1、根据注册的WCMObj类型创建消息对象，发送消息给Cluster。<br/>
 * 2、接收来自Cluster的消息，并分发事件到需要监听的对象。<br/>
 * 2.1、对于缓存中的对象，需要维护Local缓存中的对象状态。<br/>
 * 2.2、分发事件消息到各个注册的监听器中<br/>
 * </p>
 */
public class ClusterMsgCenterImpl implements IClusterMsgCenter
{
	private static Logger logger = Logger.getLogger( ClusterMsgCenterImpl.class );

	/**
	 * 消息监听器注册表（新增WCMObj）
	 */
	private HashMap m_hReceiversOfWCMObjOnAdd = null;

	/**
	 * 消息监听器注册表（更新WCMObj）
	 */
	private HashMap m_hReceiversOfWCMObjOnModify = null;

	/**
	 * 消息监听器注册表（删除WCMObj）
	 */
	private HashMap m_hReceiversOfWCMObjOnDel = null;

	/**
	 * 消息监听器注册表（Message）
	 */
	private HashMap m_hReceiversOfMessage = null;

	/**
	 * Cluster服务引用
	 */
	private TRSWCMClusterServer m_oClusterServer = null;

	/**
	 * 是否启动集群
	 */
	private boolean m_bStartCluster = true;

	/**
	 * 构造方法<br/>
	 * 初始化Cluster服务引用<br/>
	 */
	public ClusterMsgCenterImpl() {
		// Locks on the class object, so constructions of different instances run initClusterServer
		// one at a time.
		synchronized ( ClusterMsgCenterImpl.class )
		{
			initClusterServer();
		}
	}

	/*
	 * Cluster接收消息接口的实现
	 */
	@Override
	public void receive( int _nObjType, int _nObjId, int _nEventType )
			throws Exception
	{
		if ( logger.isDebugEnabled( ) )
		{
			StringBuffer buff = new StringBuffer( 128 );
			buff.append( "Cluster Msg Received: ObjType=" )
					.append( _nObjType )
					.append( ", ObjId=" )
					.append( _nObjId )
					.append( ", Event=" )
					.append( _nEventType );
			logger.debug( buff );
			buff.setLength( 0 );
		}

		// The registries are filled lazily; a null add map is taken to mean loadConfigs has not
		// run yet.
		if ( m_hReceiversOfWCMObjOnAdd == null ) {
			loadConfigs( );	
		}

		// Maps the numeric type to its class; an unknown type fails with a localized message built
		// from two resource keys placed around the type number.
		Class currClass = ObjectTypeServer.get( _nObjType );
		if ( currClass == null )
			throw new WCMException(
					I18NMessage.get(
							BaseObj.class,
							"BaseObj.label45",
							"\u6307\u5b9a\u7c7b\u578b[" )
							+ _nObjType
							+ I18NMessage.get(
									BaseObj.class,
									"BaseObj.label46",
									"]\u7684\u5bf9\u8c61\u4e0d\u5b58\u5728\uff01" ) );
		// The cache manager is fetched from the factory on each call; its isCached answer decides
		// whether the local cache must follow this event.
		ICachedPOMgr currCachedPOMgr = (ICachedPOMgr)DreamFactory.createObjectById( "ICachedPOMgr" );
		boolean bIsCachePO = currCachedPOMgr.isCached( currClass );
		
		// Built before any cache update, so an unknown event code or an object missing from the
		// database throws here and leaves the cache untouched.
		BaseObj currObj = makeCurrPOObject( currClass, _nObjId, _nEventType );

		//先更新本地缓存的状态
		if ( bIsCachePO )
		{
			// Only add (1) and delete (3) touch the cache here; modify (2) is handled after the
			// receivers run, and other codes never reach this point because makeCurrPOObject
			// rejects them.
			switch ( _nEventType )
			{
				// 新增POJO对象
				case 1:
					currCachedPOMgr.notifyOnAddObj( currObj );
					break;
				// 删除POJO对象
				case 3:
					currCachedPOMgr.notifyOnDelObj( currObj, 4 );
					break;
			}
		}

		// A null array means no receiver is registered for this type and event; the loop guard
		// then skips dispatch.
		IClusterMsgReceiver[] pReceivers = findReceiversByWCMObj( _nObjType, _nEventType );
		for ( int i = 0; pReceivers != null && i < pReceivers.length; i++ )
		{
			pReceivers[ i ].receive( currObj, _nEventType );
		}
		
		//上面处理完事件后，再更新缓存中对象的属性（需先后处理出新增和修改的相关属性）
		if ( bIsCachePO && _nEventType == 2 )
		{
			// For a cached modify, the receivers have already run; the values in the new-property
			// table are then moved into the main property table and the new-property table is
			// emptied, so the next change starts from an empty new-value table.
			Hashtable oldProps = currObj.getProperties();
			oldProps.clear();
			Hashtable newProps = currObj.getNewProperties();
			oldProps.putAll( newProps );
			newProps.clear();
		}
	}

	/*
	 * Cluster接收消息接口的实现
	 */
	@Override
	public void receive( int _nObjType, int _nObjId, int _nEventType,
			Hashtable _hProperties ) throws Exception
	{
		if ( logger.isDebugEnabled( ) )
		{
			StringBuffer buff = new StringBuffer( 256 );
			buff.append( "Cluster Msg Received: ObjType=" )
					.append( _nObjType )
					.append( ", ObjId=" )
					.append( _nObjId )
					.append( ", Event=" )
					.append( _nEventType )
					.append( ". ObjProps=" )
					.append( _hProperties );
			logger.debug( buff );
			buff.setLength( 0 );
		}
		
		// Uses the delete map as the sign that loadConfigs has run; loadConfigs replaces all four
		// maps in one call.
		if ( m_hReceiversOfWCMObjOnDel == null ) {
			loadConfigs( );
		}
		
		// Properties are required because this path builds the object from the message, whereas
		// the three-argument receive loads it from the database.
		if ( _hProperties == null )
			throw new WCMException( "\u4f20\u5165\u7684\u6570\u636e\u4e0d\u5bf9\uff01" );
		
		Class currClass = ObjectTypeServer.get( _nObjType );
		if ( currClass == null )
			throw new WCMException(
					I18NMessage.get(
							BaseObj.class,
							"BaseObj.label45",
							"\u6307\u5b9a\u7c7b\u578b[" )
							+ _nObjType
							+ I18NMessage.get(
									BaseObj.class,
									"BaseObj.label46",
									"]\u7684\u5bf9\u8c61\u4e0d\u5b58\u5728\uff01" ) );
		
		// For add and delete the object is a fresh instance holding only the sent id and
		// properties; for modify the object found by id is updated with the sent properties.
		BaseObj currObj = makeCurrPOFromProperties( currClass, _nObjId, _nEventType, _hProperties );
		
		//对象复原后，再分发事件到注册的监听器
		IClusterMsgReceiver[] pReceivers = findReceiversByWCMObj( _nObjType, _nEventType );
		for ( int i = 0; pReceivers != null && i < pReceivers.length; i++ )
		{
			pReceivers[ i ].receive( currObj, _nEventType );
		}
		
		//上面处理完事件后，再更新缓存中对象的属性（需先后处理出新增和修改的相关属性）
		if (2 == _nEventType) {
			currObj.getProperties().clear();
			currObj.setProperties(currObj.getNewProperties());
			currObj.getNewProperties().clear();
		}	
	}

	/*
	 * Cluster接收消息接口的实现
	 */
	@Override
	public void receive( String _sContent, String[] _pParameters ) throws Exception
	{
		if ( logger.isDebugEnabled( ) )
		{
			StringBuffer buff = new StringBuffer( 128 );
			buff.append( "Cluster Msg Received: MsgType=" )
					.append( _sContent )
					.append( ", Params=" );
			// Parameters are joined with commas for the log; a null or empty array logs None.
			if ( _pParameters != null && _pParameters.length > 0 )
			{
				buff.append( _pParameters[ 0 ] );
				for ( int i = 1, len = _pParameters.length; i < len; i++ )
				{
					buff.append( ", " ).append( _pParameters[ i ] );
				}
			}
			else
				buff.append( "None" );
			logger.debug( buff );
			buff.setLength( 0 );
		}
		
		// The lookup upper-cases the content, so message names match registered names regardless
		// of case.
		IClusterMsgReceiver[] pReceivers = findReceiversByMessage( _sContent );
		for ( int i = 0; pReceivers != null && i < pReceivers.length; i++ )
		{
			pReceivers[ i ].receive( _sContent, _pParameters );
		}
	}

	/**
	 * 向发送消息给Cluster，不带对象属性的<br/>
	 * 当Cluster服务停止后，调用本方法会抛出 null pointer exception
	 * 
	 * @param _nObjType
	 *            对象类型
	 * @param _nObjId
	 *            Obj的ID
	 * @param _nEventType
	 *            事件类型
	 * @throws Exception
	 * @see com.calbedor.infra.persistent.BaseObj
	 */
	private void send( int _nObjType, int _nObjId, int _nEventType )
			throws Exception
	{
		// Returns quietly when clustering is disabled; a null server reference triggers another
		// initialisation attempt.
		if ( !m_bStartCluster )
			return;
		
		if ( m_oClusterServer == null )
			initClusterServer( );
		
		//检查需要发送的消息是否有接收者需要
		if ( !isNeedSendMsg( _nObjType, _nEventType ) )
			return;
		
		// Three ints in this order: type, id and event, the same values the three-argument receive
		// takes.
		int[] pArgs = new int[ 3 ];
		pArgs[ 0 ] = _nObjType;
		pArgs[ 1 ] = _nObjId;
		pArgs[ 2 ] = _nEventType;

		if ( logger.isDebugEnabled( ) )
		{
			StringBuffer buff = new StringBuffer( 128 );
			buff.append( "Cluster Msg Send: ObjType=" )
					.append( _nObjType )
					.append( ", ObjId=" )
					.append( _nObjId )
					.append( ", Event=" )
					.append( _nEventType );
			// The throwaway Exception is passed only to the logger, so the debug entry carries a
			// stack trace of the caller.
			logger.debug( buff, new Exception( "For call stack inspect." ) );
			buff.setLength( 0 );
		}

		m_oClusterServer.sendMsg( pArgs );
	}

	/**
	 * 向发送消息给Cluster<br/>
	 * 当Cluster服务停止后，调用本方法会抛出 null pointer exception
	 * 
	 * @param _nObjType
	 *            对象类型
	 * @param _nObjId
	 *            Obj的ID
	 * @param _nEventType
	 *            事件类型
	 * @param _hProperties
	 *            POJO对象属性
	 * @throws Exception
	 * @see com.calbedor.infra.persistent.BaseObj
	 */
	@Override
	public void send( int _nObjType, int _nObjId, int _nEventType,
			Hashtable _hProperties ) throws Exception
	{
		// isClusterRunning checks the enabled flag and also creates the server reference lazily.
		if ( !isClusterRunning( ) )
			return;
		
		// Properties travel in the message only for types that are not in the local cache; cached
		// types and calls with null properties fall back to the three-int message.
		if ( _hProperties != null && !isCached(_nObjType)) {
			//检查需要发送的消息是否有接收者需要
			if ( findReceiversByWCMObj( _nObjType, _nEventType ) == null )
				return;
		
			Object[] pArgs = null;
			// 对于Cache中没有的，可以把属性放到Message中去
			pArgs = new Object[ 4 ];
			pArgs[ 0 ] = new Integer(_nObjType);
			pArgs[ 1 ] = new Integer(_nObjId);
			pArgs[ 2 ] = new Integer(_nEventType);
			// 复制一份属性再放入消息
			Hashtable props = new Hashtable(_hProperties.size());
			props.putAll(_hProperties);
			pArgs[ 3 ] = props;

			if ( logger.isDebugEnabled( ) )
			{
				StringBuffer buff = new StringBuffer( 128 );
				buff.append( "Cluster Msg Send: ObjType=" )
						.append( _nObjType )
						.append( ", ObjId=" )
						.append( _nObjId )
						.append( ", Event=" )
						.append( _nEventType )
						.append( ". ObjProps=" )
						.append( _hProperties );
				logger.debug( buff, new Exception( "For call stack inspect." ) );
				buff.setLength( 0 );
			}
			m_oClusterServer.sendMsg( pArgs );
		}
		else {
			send(_nObjType, _nObjId, _nEventType);
		}
	}

	/**
	 * 创建与Cluster服务各之间真连接
	 * 
	 * @return
	 */
	private boolean initClusterServer( )
	{
		// When the factory gives no server or the server has no context, clustering is switched
		// off and false is returned; otherwise the enabled flag from the server's config sets both
		// m_bStartCluster and the result. Once the flag is false, isClusterRunning and the
		// three-argument send return early and never retry.
		m_oClusterServer = (TRSWCMClusterServer)DreamFactory.createObjectById( "TRSWCMClusterServer" );
		if ( m_oClusterServer == null || m_oClusterServer.getContext() == null)
		{
			m_bStartCluster = false;
			return false;
		}
		m_bStartCluster = m_oClusterServer.getContext().getConfig().isEnabled();
		return m_bStartCluster;
	}

	/**
	 * 检查是否需要向ClusterServer发送消息通报<br/>
	 * 两种情况下会发送消息给Cluster：
	 * 1、在缓存中的对象<br/>
	 * 2、非缓存对象，但是有Handler处理<br/>
	 * @param _nObjType
	 * @param _nEventType
	 * @return
	 * @throws Exception 
	 */
	private boolean isNeedSendMsg(int _nObjType, int _nEventType ) throws Exception
	{
		// Cached types are sent even with no receiver registered, because the receiving side
		// updates its cache for these types.
		if(isCached(_nObjType)) {
			return true;
		}
		else {
			return findReceiversByWCMObj( _nObjType, _nEventType ) != null;
		}
	}

	/**
	 * 传入类型是否已缓存化
	 * @param _nObjType
	 * @return
	 * @throws WCMException
	 */
	private boolean isCached(int _nObjType) throws WCMException {
		// An unknown type counts as not cached instead of throwing, unlike receive.
		Class currClass = ObjectTypeServer.get( _nObjType );
		if ( currClass == null )
			return false;
		ICachedPOMgr currCachedPOMgr = (ICachedPOMgr)DreamFactory.createObjectById( "ICachedPOMgr" );
		return currCachedPOMgr.isCached( currClass );		
	}

	/*
	 * 向Cluster发送Message消息类型
	 */
	@Override
	public void send( String _sContent, String[] _pParameters ) throws Exception
	{
		// Delegates with persistence off.
		this.send(_sContent, _pParameters, false);
	}
	
	/*
	 * 向Cluster发送Message消息类型
	 */
	@Override
	public void send( String _sContent, String[] _pParameters, boolean _bPersistent ) throws Exception
	{
		if ( !isClusterRunning( ) )
			return;
		
		//检查需要发送的消息是否有接收者需要
		if ( findReceiversByMessage( _sContent ) == null )
			return;

		// The message content goes first and the parameters follow, e.g. content "X" with
		// {"a","b"} gives {"X","a","b"}; a null parameter array gives {"X"}.
		String[] pArgs = new String[ 1 + ( _pParameters == null ? 0 : _pParameters.length ) ];
		pArgs[ 0 ] = _sContent;
		if ( _pParameters != null )
			System.arraycopy( _pParameters, 0, pArgs, 1, _pParameters.length );

		if ( logger.isDebugEnabled( ) )
		{
			StringBuffer buff = new StringBuffer( 128 );
			buff.append( "Cluster Msg Send: MsgType=" )
					.append( _sContent )
					.append( ", Params=" );
			if ( _pParameters != null && _pParameters.length > 0 )
			{
				buff.append( _pParameters[ 0 ] );
				for ( int i = 1, len = _pParameters.length; i < len; i++ )
				{
					buff.append( ", " ).append( _pParameters[ i ] );
				}
			}
			else
				buff.append( "None" );
			logger.debug( buff, new Exception( "For call stack inspect." ) );
			buff.setLength( 0 );
		}
		
		// The persistence flag is passed to the cluster server unchanged.
		m_oClusterServer.sendMsg( pArgs, _bPersistent );
	}

	/**
	 * 初始化配置实现IClusterMsgReceiver接口的消息监听器
	 * 
	 * @throws Exception
	 */
	@Override
	public synchronized void loadConfigs( ) throws Exception
	{
		// Each discovered class name is loaded and instantiated through its no-argument
		// constructor; any failure propagates before the fields are touched, so the previous maps
		// stay in place.
		Iterator itConvertos = WCMDiscoveryFactory.getDiscovery( )
				.getImplementors(
						IClusterMsgReceiver.class.getName( ) );
		
		// Registries are built in temporaries and assigned at the end, so each field only ever
		// refers to a fully built map.
		HashMap hTempOfAdd = new HashMap( );
		HashMap hTempOfModify = new HashMap( );
		HashMap hTempOfDel = new HashMap( );
		HashMap hTempOfMessage = new HashMap( );
		while ( itConvertos.hasNext( ) )
		{
			String sReceiverClassName = (String)itConvertos.next( );
			Class receiverClass = Class.forName( sReceiverClassName );
			IClusterMsgReceiver receiver = (IClusterMsgReceiver)receiverClass.newInstance( );
			// One receiver instance is registered in all four maps, so the same object gets the
			// add, modify, delete and message callbacks it asked for.
			registerReceiversOfWCMObj( receiver, receiver.registerMoniterWCMObjTypesOnAdd( ), hTempOfAdd );
			registerReceiversOfWCMObj( receiver, receiver.registerMoniterWCMObjTypesOnModify( ), hTempOfModify );
			registerReceiversOfWCMObj( receiver, receiver.registerMoniterWCMObjTypesOnDel( ), hTempOfDel );
			registerReceiversOfMessage( receiver, hTempOfMessage );
		}

		if ( m_hReceiversOfWCMObjOnAdd != null )
		{
			m_hReceiversOfWCMObjOnAdd.clear( );
			m_hReceiversOfWCMObjOnAdd = null;
		}
		m_hReceiversOfWCMObjOnAdd = hTempOfAdd;

		if ( m_hReceiversOfWCMObjOnModify != null )
		{
			m_hReceiversOfWCMObjOnModify.clear( );
			m_hReceiversOfWCMObjOnModify = null;
		}
		m_hReceiversOfWCMObjOnModify = hTempOfModify;
		
		if ( m_hReceiversOfWCMObjOnDel != null )
		{
			m_hReceiversOfWCMObjOnDel.clear( );
			m_hReceiversOfWCMObjOnDel = null;
		}
		m_hReceiversOfWCMObjOnDel = hTempOfDel;
		
		if ( m_hReceiversOfMessage != null ) {
			m_hReceiversOfMessage.clear( );
		}
		m_hReceiversOfMessage = null;
		m_hReceiversOfMessage = hTempOfMessage;
	}

	/**
	 * 查找消息监听器<br/>
	 * 
	 * @param _nObjType
	 * @param _nEventType
	 * @return
	 * @throws Exception
	 * @see com.calbedor.infra.persistent.BaseObj
	 */
	IClusterMsgReceiver[] findReceiversByWCMObj( int _nObjType, int _nEventType )
			throws Exception
	{
		HashMap hReveivers = null; 
		// Event codes outside 1..3 select no map; such a call runs loadConfigs every time and then
		// returns null.
		switch ( _nEventType ) {
		// 新增POJO对象
			case 1 :
				hReveivers = m_hReceiversOfWCMObjOnAdd;
				break;
			// 修改POJO对象
			case 2 :
				hReveivers = m_hReceiversOfWCMObjOnModify;
				break;
			// 删除POJO对象
			case 3 :
				hReveivers = m_hReceiversOfWCMObjOnDel;
				break;
		}
		if ( hReveivers == null )
		{
			// After loading, the method calls itself once; the maps are then non-null, so the
			// recursion stops at the next level.
			loadConfigs( );
			// 加载配置后重新取对应的注册表
			if ( _nEventType >= 1 && _nEventType <= 3 )
				return findReceiversByWCMObj( _nObjType, _nEventType );
		}

		if ( hReveivers == null )
			return null;

		// Keys are boxed Integers, matching those stored by registerReceiversOfWCMObj; a type with
		// no receivers yields null, not an empty array.
		Integer iKey = new Integer( _nObjType );

		return (IClusterMsgReceiver[])hReveivers.get( iKey );
	}

	/**
	 * 查找消息监听器<br/>
	 * 
	 * @param _sMessage
	 * @return
	 * @throws Exception
	 */
	IClusterMsgReceiver[] findReceiversByMessage( String _sMessage )
			throws Exception
	{
		if ( m_hReceiversOfMessage == null )
			loadConfigs( );

		// Upper-cases the key the same way registration does; a null message throws a
		// NullPointerException here.
		return (IClusterMsgReceiver[])m_hReceiversOfMessage.get( _sMessage.toUpperCase() );
	}

	/**
	 * 注册需要监听的消息类型和消息监听器<br/>
	 * 
	 * @param _receiver
	 * @param pMoniterWCMObjTypes
	 * @param _hReceivers
	 */
	private void registerReceiversOfWCMObj( IClusterMsgReceiver _receiver,
			int[] pMoniterWCMObjTypes, HashMap _hReceivers )
	{
		if ( pMoniterWCMObjTypes == null )
			return;

		for ( int i = 0; i < pMoniterWCMObjTypes.length; i++ )
		{
			Integer iKey = new Integer( pMoniterWCMObjTypes[ i ] );
			// Types unknown to ObjectTypeServer are logged and skipped, so a receiver that names
			// one bad type still registers for its other types.
			Class currClass = ObjectTypeServer.get( iKey );
			if ( currClass == null )
			{
				logger.error( "\u6307\u5b9a\u7c7b\u578b[" + iKey + "]\u7684\u5bf9\u8c61\u4e0d\u5b58\u5728\uff0c\u6ce8\u518c\u6d88\u606f\u76d1\u542c\u5668["
						+ _receiver.getClass( ).getName( ) + "]\u5931\u8d25\uff01" );
				continue;
			}

			// Each entry grows by one slot per registration and keeps discovery order, e.g. a
			// second receiver B for type 5 turns [A] into [A, B]. A type listed twice by one
			// receiver adds it twice, so that receiver is called twice.
			IClusterMsgReceiver[] pReceivers = (IClusterMsgReceiver[])_hReceivers.get( iKey );
			if ( pReceivers == null )
				pReceivers = new IClusterMsgReceiver[ 1 ];
			else
			{
				IClusterMsgReceiver[] pReceiversTemp = new IClusterMsgReceiver[ pReceivers.length + 1 ];
				System.arraycopy( pReceivers, 0, pReceiversTemp, 0, pReceivers.length );
				pReceivers = pReceiversTemp;
			}

			pReceivers[ pReceivers.length - 1 ] = _receiver;
			_hReceivers.put( iKey, pReceivers );
		}
	}

	/**
	 * 注册需要监听的消息类型和消息监听器<br/>
	 * 
	 * @param _receiver
	 * @param _hReceivers
	 */
	private void registerReceiversOfMessage( IClusterMsgReceiver _receiver,
			HashMap _hReceivers )
	{
		String[] pMoniterWCMObjTypes = _receiver.registerMoniterMessages( );
		if ( pMoniterWCMObjTypes == null )
			return;

		for ( int i = 0; i < pMoniterWCMObjTypes.length; i++ )
		{
			// Names are upper-cased, so HELLO and hello share one entry; a null element throws
			// here.
			String sKey = pMoniterWCMObjTypes[ i ].toUpperCase( );

			IClusterMsgReceiver[] pReceivers = (IClusterMsgReceiver[])_hReceivers.get( sKey );
			if ( pReceivers == null )
				pReceivers = new IClusterMsgReceiver[ 1 ];
			else
			{
				IClusterMsgReceiver[] pReceiversTemp = new IClusterMsgReceiver[ pReceivers.length + 1 ];
				System.arraycopy( pReceivers, 0, pReceiversTemp, 0, pReceivers.length );
				pReceivers = pReceiversTemp;
			}

			pReceivers[ pReceivers.length - 1 ] = _receiver;
			_hReceivers.put( sKey, pReceivers );
		}
	}

	/**
	 * 根据消息类型获取完整的POJO对象数据
	 * 
	 * @param _currPOClass
	 *            对象类
	 * @param _nObjId
	 *            对象id
	 * @param _nEventType
	 *            对象变化类型
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws WCMException
	 */
	private BaseObj makeCurrPOObject( Class _currPOClass, int _nObjId,
			int _nEventType )
			throws InstantiationException, IllegalAccessException, WCMException
	{
		BaseObj currObj = null;
		// Add loads every column into a new instance; modify finds the object by id and reloads it
		// with the extra true flag; delete only looks it up by id.
		switch ( _nEventType )
		{
		//先构造对象，保证类型的正确
			case 1 :	// 新增POJO对象
				currObj = (BaseObj)_currPOClass.newInstance( );
				currObj.loadById( _nObjId, "*" );
				break;
			case 2 :	// 修改POJO对象
				currObj = BaseObj.findById( _currPOClass, _nObjId );
				if(currObj != null)	{
					currObj.loadById( _nObjId, "*", true );
				}
				break;
			case 3 :	// 删除POJO对象
				currObj = BaseObj.findById( _currPOClass, _nObjId );
				break;
			default :
				throw new WCMException( "unkown the message type![ID="
						+ _nEventType + "]" );
		}

		// Matters for modify and delete, where the lookup can return null; the exception names the
		// class and id.
		if ( currObj == null )
			throw new WCMException( "\u6307\u5b9a\u7684\u5bf9\u8c61\u5728DB\u4e2d\u4e0d\u5b58\u5728\uff01[Class=" + _currPOClass + ", ID="
					+ _nObjId + "]" );
		
		return currObj;
	}

	/**
	 * 根据消息类型恢复完整的POJO对象
	 * 
	 * @param _currPOClass
	 *            对象类
	 * @param _nObjId
	 *            对象id
	 * @param _nEventType
	 *            对象变化类型
	 * @param _hProperties
	 *            对象属性
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws WCMException
	 */
	private BaseObj makeCurrPOFromProperties( Class _currPOClass, int _nObjId,
			int _nEventType, Hashtable _hProperties )
			throws InstantiationException, IllegalAccessException,
			WCMException
	{
		BaseObj currObj = null;
		switch ( _nEventType )
		{
			case 1 :
			case 3 :
				currObj = (BaseObj)_currPOClass.newInstance( );
				currObj.setId( _nObjId );
				currObj.setProperties( _hProperties );
				break;
			case 2 :
				currObj = BaseObj.findById( _currPOClass, _nObjId );
				if(currObj != null) {
					// The object's current property table becomes its new-value table, and the
					// message values become the main table.
					currObj.setNewProperties( currObj.getProperties() );
					currObj.setProperties( _hProperties );
				}
				break;
			default :
				throw new WCMException( "unkown the message type![ID="
						+ _nEventType + "]" );
		}

		if ( currObj == null )
			throw new WCMException( "\u6307\u5b9a\u7684\u5bf9\u8c61\u5728DB\u4e2d\u4e0d\u5b58\u5728\uff01[Class=" + _currPOClass + ", ID="
					+ _nObjId + "]" );
		
		return currObj;
	}

	/**
	 * 返回当前Cluster的开启状态
	 * 
	 * @return
	 */
	@Override
	public boolean isStarted( )
	{
		// Reads the flag without trying to create the server, unlike isClusterRunning.
		return m_bStartCluster;
	}
	
	/*
	 * 发送Cluster消息的重载
	 */
	@Override
	public void send( BaseObj _obj, int _nEventType)
			throws Exception {
		if ( !isClusterRunning( ) )
			return;

		int nObjType = _obj.getWCMType( );
		int nObjId = _obj.getId( );
		// Cached objects go out as the three-int message. Others need a registered receiver, and a
		// modify with no changed properties is dropped.
		if(_obj.isCached()) {
			//对于缓存对象，可直接从缓存中获得全部属性
			send(nObjType, nObjId, _nEventType);
		}
		else
		{		
			//检查需要发送的消息是否有接收者需要
			if ( findReceiversByWCMObj( nObjType, _nEventType ) == null )
				return;
			
			//如果是修改类型，同时没有变化的属性，则不需要发送消息通知
			if(_nEventType == 2 && !_obj.isModified(true)) {
				return;
			}

			// A null property table is replaced by an empty one, so the four-argument send does
			// not take the null-properties branch.
			Hashtable props = _obj.getProperties( );
			if ( props == null )
				props = new Hashtable( 2 );

			send(nObjType, nObjId, _nEventType, props);
		}		
	}

	protected boolean isClusterRunning()
	{
		// Retries initialisation only when the server reference is null and the flag still allows
		// it.
		if ( !m_bStartCluster )
			return false;

		if ( m_oClusterServer == null && !initClusterServer( ) )
			return false;
		return true;
	}	
}
