/*
 * Keeps a static map from upper-cased table name to the creators filed under it, kept in
 * registration order. A creator is filed under an explicit non-blank table name, or else under
 * each name from its registerRelateTables. Lookups upper-case the query, so 'hcn_news' and
 * 'HCN_News' share one entry.
 */
package com.calbedor.components.metadata.center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FieldValueCreatorFactory
{
    private static HashMap s_mapConvertors;

    public static List createValueCreator(String sTableName) 
    {
        // Returns null when nothing is registered for the table, and a null table name throws
        // NullPointerException.
        return (List)s_mapConvertors.get(sTableName.toUpperCase());
    }
    
    public static void registerValueCreator(String className, String sTableName) throws Exception 
    {
        // newInstance needs an accessible no-argument constructor, and any load, construct or cast
        // failure is thrown to the caller.
        registerValueCreator((IMetaDataFieldValueCreator)Class.forName(className).newInstance(), sTableName);
    }
    
    public static void registerValueCreator(IMetaDataFieldValueCreator creator, String sTableName) 
    {
        // Only this path trims: ' hcn_a ' becomes 'hcn_a' and then the key 'HCN_A'. Names from
        // registerRelateTables are upper-cased but not trimmed.
        if(sTableName != null && (sTableName = sTableName.trim()).length() > 0)
            registerValueCreator(sTableName, creator);
        else
        {
            String[] sRealRelatedTables = creator.registerRelateTables();
            for(int i=0; i<sRealRelatedTables.length; i++)
                registerValueCreator(sRealRelatedTables[i], creator);
        }
    }
    
    private static void registerValueCreator(String sTableName, IMetaDataFieldValueCreator creator)
    {
        sTableName = sTableName.toUpperCase();
        List listCreator = (List)s_mapConvertors.get(sTableName);
        if(listCreator == null)
        {
            listCreator = new ArrayList(3);
            s_mapConvertors.put(sTableName, listCreator);
        }
        // There is no duplicate check, so registering the same creator twice for one table lists
        // it twice.
        listCreator.add(creator);
    }
    
    static
    {
        s_mapConvertors = new HashMap(3);
    }
}
