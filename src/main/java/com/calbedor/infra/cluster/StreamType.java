/*
 * Keeps a process-wide registry that ties a short type code to a Java class and its name.
 * ClusterMessage writes the code of its own type into header bytes 14..15. Each StreamType is
 * indexed three ways: by Class in one map, by class name in another, and by code in an array. The
 * add overloads check all three for duplicates before inserting, and valueOf looks a type up by
 * any of the three keys. newInstance creates an empty object of the registered class.
 */
package com.calbedor.infra.cluster;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 集群二进制流对象类型注册
 */
public class StreamType{
    private static final Logger s_logger = Logger.getLogger(StreamType.class);

    private static final Map mapClazz = new HashMap();

    private static final Map mapNames = new HashMap();

    /**
     * The array is indexed directly by the code, so only codes 0..32766 fit. A negative code, or
     * Short.MAX_VALUE itself, throws ArrayIndexOutOfBoundsException in add and valueOf(short).
     */
    private static final StreamType[] mapTypes = new StreamType[Short.MAX_VALUE];

    private final Class clazz;

    private final String clazzName;

    private final short clazzType;

    /**
     * This is the only method that writes the registry. All three checks run before any put, so a
     * rejected type leaves every index unchanged; it returns false and logs an error if the code,
     * the name or the class is already taken.
     */
    public static final synchronized boolean add(StreamType type){
        if( null != mapTypes[type.getClazzType()] ){
            s_logger.error("Duplicate StreamType: " + type);
            return false;
        }

        if( mapNames.containsKey( type.getClazzName() ) ){
            s_logger.error("Duplicate StreamType: " + type);
            return false;
        }

        if( mapClazz.containsKey( type.getClazz() ) ){
            s_logger.error("Duplicate StreamType: " + type);
            return false;
        }

        mapClazz.put(type.getClazz(),type);
        mapNames.put(type.getClazzName(),type);
        mapTypes[type.getClazzType()] = type;

        return true;
    }

    /**
     * Checks the code and the name first, so a duplicate is rejected before Class.forName loads
     * anything. An unknown class name throws ClassNotFoundException instead of returning false.
     */
    public static final boolean add(short clazzType, String clazzName) throws ClassNotFoundException {
        if( null != mapTypes[clazzType] ){
            s_logger.error("Duplicate StreamType: " + clazzType);
            return false;
        }

        if( mapNames.containsKey( clazzName ) ){
            s_logger.error("Duplicate StreamType: " + clazzName);
            return false;
        }

        return add( new StreamType(clazzType,clazzName) );

    }

    /**
     * Runs the same pre-checks keyed on code and class; the name taken from clazz.getName() is
     * checked only inside add(StreamType).
     */
    public static final boolean add(short clazzType, Class clazz){
        if( null != mapTypes[clazzType] ){
            s_logger.error("Duplicate StreamType: " + clazzType);
            return false;
        }

        if( mapClazz.containsKey( clazz ) ){
            s_logger.error("Duplicate StreamType: " + clazz);
            return false;
        }

        return add( new StreamType(clazzType,clazz) );
    }

    public static final StreamType valueOf(Class clazz){
        return (StreamType) mapClazz.get(clazz);
    }

    /**
     * Returns null for a code that was never registered.
     */
    public static final StreamType valueOf(short clazzType){
        return mapTypes[clazzType];
    }

    public static final StreamType valueOf(String clazzName){
        return (StreamType) mapNames.get(clazzName);
    }

    /**
     * Yields one entry for each registered type, in HashMap order rather than by code.
     */
    public static final Iterator values(){
        return mapClazz.values().iterator();
    }

    /**
     * Resolves the class through Class.forName at construction time, so a StreamType built from a
     * name never holds a null class.
     */
    public StreamType( short type, String className ) throws ClassNotFoundException {
        this.clazzType = type;
        this.clazzName = className;
        this.clazz = Class.forName(className);
    }

    public StreamType( short clazzType,Class clazz ){
        this.clazzType = clazzType;
        this.clazzName = clazz.getName();
        this.clazz = clazz;
    }

    public final Class getClazz(){
        return this.clazz;
    }

    public final int getClazzType(){
        return this.clazzType;
    }

    public final String getClazzName(){
        return clazzName;
    }

    public boolean equals( Object object ){
        if( object instanceof StreamType ){
            StreamType type = (StreamType)object;
            // Types are equal only when code, class identity and name all match. hashCode uses the
            // code alone, which stays consistent because equal types share the same code.
            if( type.clazzType == this.clazzType
                && type.clazz == this.clazz ){
                return type.clazzName.equals(this.clazzName);
            }
        }
        return false;
    }

    public int hashCode(){
        return this.clazzType;
    }

    public String toString(){
        // Produces text such as "Type:7Name:java.lang.String", with no separator between the two
        // parts.
        StringBuffer sb = new StringBuffer();
        sb.append("Type:").append(this.clazzType);
        sb.append("Name:").append(this.clazzName);
        return sb.toString();
    }

    /**
     * Calls the no-argument constructor reflectively. Any failure, including a class that does not
     * implement Streamable, surfaces as a RuntimeException naming this type.
     */
    public Streamable newInstance(){
        try{
            return (Streamable)this.clazz.newInstance();
        }catch( Throwable ex ){
            throw new RuntimeException("New instance failed for: " + this.toString(),ex);
        }
    }
}
