/*
 * Builds the SQL text for report queries out of SelectStatement objects. The main piece is a
 * driver subquery that reads value and tstamp rows from a busy-hour temp table aliased bt and maps
 * each row to an instance of a requested entity. Other pieces are entity-data subqueries named ed,
 * joined to the outer statement's TimeScope.instance_id, and the grouping and time keys the outer
 * statement groups by. When the dictionary is not in hierarchy mode, entities are chained through
 * aliased wmn_instance_context rows linked by parentinstance_id. In hierarchy mode, NC entity
 * tables are joined on their FDN attribute and limited to rows whose timestamp/endstamp window
 * holds bt.tstamp. Sets of table names and entity connections are passed between the NC helpers so
 * each table and join is added once per statement.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.exception.LocalizedException;
import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.nc.WmNCField;
import com.jalnorex.common.logging.LogHelper;
import com.jalnorex.common.util.WmSqlUtil;
import com.jalnorex.prospect.common.util.SqlNameMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * GroupingDriverQuery builds the main query to locate and compile the data required by reports 
 */
public class GroupingDriverQuery implements DriverQuery
{
	/**
	 * The logger is keyed on the runtime class, so subclasses log under their own name.
	 */
	protected Logger _logger = LogHelper.getLogger(this.getClass());
	
	GroupingData _groupingData;
	WmExpDictionary _dictionary;
    SqlNameMap _nameMap;
	/**
	 * Written as a literal into every wmn_instance_context predicate of the driver and of the IC
	 * entity-data query; the tree and vee helpers join wmn_context rows with context_use 'R'
	 * instead.
	 */
	int _contextId;
    /**
     * Set to true and not reassigned in this class; when an IC sequence entity has no EntityData,
     * its own entity table is still joined on instance_id.
     */
    boolean _forceEntityTableJoins = true;
    /**
     * Passed to the rehoming wrappers of the IC driver; in buildNCPath it chooses a direct
     * equality join to the target entity over the current-row IN subselect.
     */
    protected boolean _useRehoming = false;
    /**
     * False by default, and then secondary keys are neither wrapped nor renamed for multiple
     * tables; setMultipleTrafficTables must be called before the driver and keys are built for it
     * to take effect.
     */
    protected boolean multipleTables = false;

	/**
	 * Keeps references to the collaborators; the methods below dereference the dictionary,
	 * grouping data and name map without null checks.
	 */
	public GroupingDriverQuery( WmExpDictionary d , GroupingData gd , int contextId, SqlNameMap map, boolean useRehoming )
	{
		_dictionary = d;
		_groupingData = gd;
		_contextId = contextId;
        _nameMap = map;
        _useRehoming = useRehoming;
	}

    public String getEntityRollupName()
    {
        // The hierarchy-mode driver statement carries this same name; the IC driver names its
        // inner statement inner_cp and hands it to a rehoming wrapper instead.
        return "cp";
    }
    
	protected String getICAlias( WmEntity entity , String str )
	{
		// The suffix lets one entity get two distinct aliases, as the vee joins do with _up and
		// _dn for their two legs.
		return _nameMap.generateICAlias(entity, str);
	}
	
	protected String getICAlias( WmEntity entity )
	{
		// The empty suffix gives the plain alias that the tree walks and the rolling-up and
		// rolling-down driver cases share.
		return _nameMap.generateICAlias(entity, "");
	}

	protected String getAlias( String alias )
	{
		// Looks the logical alias up in the SqlNameMap so the emitted SQL uses the map's name for
		// it.
		return _nameMap.getName(alias);
	}	

	/**
	 * Returns true if this query needs to build a BusyHour subquery as an inline view.
	 */
	protected boolean isBusyHour()
	{
		// With false the IC driver is wrapped by RehomingCPQuery; a subclass that returns true
		// gets RehomingBHCPQuery instead.
		return false;
	}
	
	protected void addMainDriver( SelectStatement cp )
	{
		// Fixed row estimate passed along with the temp table; the same figure is used in both
		// modes.
		int cardinality = 100000;
		
		// Hierarchy mode reads the NC busy-hour temp table, and the other mode reads the
		// instance-context one; both are aliased bt, so every predicate that names bt works in
		// either mode.
		if ( _dictionary.getHierarchyMode() )
		{
			cp.addFromTable( "bt" , "rg_nc_busyhour_tmp" , true , cardinality );
		}
		else		
		{
			cp.addFromTable( "bt" , "rg_busyhour_tmp" , true , cardinality );
		}
		// Drops temp rows that carry no measured value, whatever entity the row maps to.
		cp.andWhere( "bt.value IS NOT NULL" );
	}
	
    protected void addVendorFilter( WmEntity entity , String icAlias , SelectStatement cp )
    {
    	// A null filter means this entity has no vendor restriction, so no predicate is added.
    	int[] vendorFilter = _dictionary.getVendorFilter(entity);
    	if ( vendorFilter == null ) return;
    	
    	StringBuffer s = new StringBuffer();
    	
        // Hierarchy mode qualifies vendor_id with the entity's own table, and its callers pass a
        // null icAlias; the other mode uses the instance-context alias.
        if ( _dictionary.getHierarchyMode() )
        {
            s.append(entity.getEntTable());
            
        }
        else
        {
            s.append(icAlias);
            
        }

        // Example: filter {3,7} with alias ic1 gives the predicate "ic1.vendor_id IN (3,7)".
        s.append( ".vendor_id IN (" );
    	s.append( vendorFilter[0] );
    	for ( int i = 1 ; i < vendorFilter.length ; i++ )
    	{
    		s.append( "," );
    		s.append( vendorFilter[ i ] );
    	}
    	s.append( ")" );
    	cp.andWhere( s.toString() );    	
    }
    
    public String getEntityRollupDriver( WmEntity e , EntityDataManager edm ) throws Exception
	{               
       
		// Only the hierarchy-mode statement is named cp directly; the IC statement is wrapped
		// again before its SQL is returned.
		SelectStatement cp = new SelectStatement( _dictionary.getHierarchyMode() ? "cp" : "inner_cp" );
		// The ordered hint and the value and tstamp columns are set here because both modes share
		// them before branching.
		cp.setOrderedHint();
		cp.addSelection( "value" , "bt.value" );
		cp.addSelection( "tstamp" , "bt.tstamp" );
                
                
		WmEntity focalEntity = _groupingData.getEntity();
		

		if ( ! _dictionary.getHierarchyMode() ) 
		{
			
			
			// The IC path adds bt itself and returns SQL that is already wrapped for rehoming.
			return getICEntityRollupDriver(cp, focalEntity, e);
			
		
		}
		else
		{
		 
			// The entity joins go in first, and addMainDriver then adds bt and its value filter.
			getNCEntityRollupDriver(cp , focalEntity , e , edm);		
			addMainDriver( cp );
                         
                 String result = cp.getStatement();
                 Iterator it = edm.getFields().iterator();
                 
                 //wrap the above statement with a select statement that looks up the secondary keys
                 boolean hasSecondarykeys = false;
                 // Any one secondary grouping field among the entity-data fields is enough to need
                 // the wrapper.
                 while ( it.hasNext() )
                 {
                  NamedExpression n = (NamedExpression)it.next();
                  
                  if ( n instanceof SecondaryGroupingNamedExpression ) hasSecondarykeys = true;                         
                 }
                 
                 // The wrapper still returns the SQL unchanged unless more than one traffic table
                 // is in use.
                 if (hasSecondarykeys) result = wrapCPWithSecondaryKeyLookup(result, edm);
                 
                 
			return (result);
		}
	                      
		
	}
    
    /**
     * Maps each bt instance_id to instances of e across four cases: e is the focal entity,
     * focalEntity.isAncestor(e), e.isAncestor(focalEntity), or neither, which needs a join through
     * the common ancestor. Each step of a walk adds one wmn_instance_context alias limited to the
     * context and the step's entity id, along with the Cell/ECP LocalKey filter and any vendor
     * filter. The result is wrapped by a rehoming query built from the rehoming flag and e's
     * entity id.
     */
    private String getICEntityRollupDriver(SelectStatement cp, WmEntity focalEntity, WmEntity e) throws Exception
    {
        
        // Rows whose instance_id is -1 are kept out in every case.
        cp.andWhere( "bt.instance_id != -1" );
        
        if ( focalEntity == e )
        {
            // Same entity, so no walk is needed and the bt instance is the answer.
            cp.addSelection( "instance_id" , "bt.instance_id" );                
        }
        else if ( focalEntity.isAncestor( e ) )
        {
            // rolling down
            cp.setDistinct();
            String focalAlias = getICAlias( focalEntity );                               
            // The focal alias enters FROM in the first pass of the loop below, since the walk
            // starts at the focal entity.
            cp.andWhere( focalAlias+".instance_id = bt.instance_id" );
            
            WmEntity walker = focalEntity;
            // Climbs parents from the focal entity and stops before any parent for which
            // e.isAncestor(parent) holds, or at the root.
            while ( walker != null && ! e.isAncestor( walker ) )
            {
                String icAlias = getICAlias( walker );
                cp.addFromTable( icAlias , "wmn_instance_context" , true );
                cp.andWhere( icAlias+".context_id = "+_contextId );
                cp.andWhere( icAlias+".entity_id = "+walker.entityId() );
                blockLucentCellZero(cp,walker,icAlias);
                addVendorFilter( walker , icAlias , cp );
                WmEntity parent = walker.parent();
                if ( parent != null && ! e.isAncestor( parent ) ) 
                {
                    String pic = getICAlias( parent );
                    // Each step is linked to its parent's alias, forming a chain up from the bt
                    // instance.
                    cp.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
                }
                else
                {
                    // The final step, with no further linked parent, supplies the selected
                    // instance_id.
                    cp.addSelection( "instance_id" , icAlias+".instance_id" );                
                }
                walker = parent;
            } 
            
        }
        else if ( e.isAncestor( focalEntity ) )
        {
            // rolling up
            String eAlias = getICAlias( e );
            cp.addSelection( "instance_id" , eAlias+".instance_id" );                
            
            WmEntity walker = e;
            // Climbs from e up to the focal entity; each step below the focal one fans out to all
            // of its children.
            while ( walker != null && walker != focalEntity )
            {
                String icAlias = getICAlias( walker );
                cp.addFromTable( icAlias , "wmn_instance_context" , true );
                cp.andWhere( icAlias+".context_id = "+_contextId );
                cp.andWhere( icAlias+".entity_id = "+walker.entityId() );
                blockLucentCellZero(cp,walker,icAlias);
                addVendorFilter( walker , icAlias , cp );
                WmEntity parent = walker.parent();
                if ( parent != null && parent != focalEntity ) 
                {
                    String pic = getICAlias( parent );
                    cp.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
                }
                else
                {
                    // The alias directly below the focal entity ties the chain to the bt row.
                    // Example: e two levels under focal gives aliases for e and its parent, and
                    // the parent's parentinstance_id equals bt.instance_id.
                    cp.andWhere( icAlias+".parentinstance_id = bt.instance_id" );
                }
                walker = parent;
            }            
            
        }
        else
        {
            // Two legs meet under the common ancestor, which can map one row to many instances,
            // hence DISTINCT.
            cp.setDistinct();
            
            // some break out			
            String result = "";
            
            WmEntity walker = e;
            // The common ancestor itself gets no alias; both legs stop just below it.
            WmEntity topEntity = e.commonAncestor( focalEntity );		
            while ( walker != null && walker != topEntity )
            {
                String icAlias = getICAlias( walker , "_up" );
                cp.addFromTable( icAlias , "wmn_instance_context" , true );
                cp.andWhere( icAlias+".context_id = "+_contextId );
                cp.andWhere( icAlias+".entity_id = "+walker.entityId() );
                blockLucentCellZero(cp,walker,icAlias);
                addVendorFilter( walker , icAlias , cp );
                WmEntity parent = walker.parent();
                if ( parent == topEntity ) 
                {
                    // Remembers the up-leg alias whose parent is the common ancestor; the down leg
                    // joins to it.
                    result = icAlias;
                }
                else
                {
                    String pic = getICAlias( parent , "_up" );
                    cp.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
                }
                walker = parent;
            }
            
            walker = focalEntity;
            while ( walker != null && walker != topEntity )
            {
                // The _dn suffix keeps the down leg's aliases distinct from the up leg's when the
                // legs pass the same entity.
                String icAlias = getICAlias( walker , "_dn" );
                cp.addFromTable( icAlias , "wmn_instance_context" , true );
                cp.andWhere( icAlias+".context_id = "+_contextId );
                cp.andWhere( icAlias+".entity_id = "+walker.entityId() );
                blockLucentCellZero(cp,walker,icAlias);
                addVendorFilter( walker , icAlias , cp );
                WmEntity parent = walker.parent();
                if ( parent == topEntity ) 
                {
                    // Links the two legs as siblings under one ancestor instance by matching their
                    // parentinstance_id values.
                    cp.andWhere( icAlias+".parentinstance_id = "+result+".parentinstance_id" );
                }
                else
                {
                    String pic = getICAlias( parent , "_dn" );
                    cp.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
                }
                walker = parent;
            } 
            
            result = getICAlias( focalEntity , "_dn" );
            // The focal end of the down leg is the one tied to the bt row.
            cp.andWhere( result+".instance_id = bt.instance_id" );

            result = getICAlias( e , "_up" );
            // The selected instance belongs to e, taken from the start of the up leg.
            cp.addSelection( "instance_id" , result+".instance_id" );                    
        } 	
        

        // bt is added only after all the instance-context aliases.
        addMainDriver( cp );
        if ( isBusyHour() )
		{
			RehomingBHCPQuery rehomingCP = new RehomingBHCPQuery(cp, _useRehoming,
					e.entityId());
			return rehomingCP.getStatement();
		}
		else
		{
			RehomingCPQuery rehomingCP = new RehomingCPQuery(cp, _useRehoming,
					e.entityId());
			return rehomingCP.getStatement();
		}
        
    }
    
    
    private String wrapCPWithSecondaryKeyLookup(String innerCp, EntityDataManager edm )
    {
        
       /* if there won't ever be more than one traffic table for this entity
        * then boost through
        */
       
       if ( !hasMultipleTrafficTables() ) return innerCp;
       
       StringBuffer builder = new StringBuffer();
       
       // The select-star wrapper keeps the driver's columns under the name cp that callers
       // reference.
       builder.append( " \n  select /*  SecondaryKey wrapper */ * FROM (\n")
               .append(innerCp).append("\n ) cp, ");
       
       Iterator it = edm.getFields().iterator();
       
       boolean hasSecondarykeys = false;
       boolean firstSecondaryKey = true;
       
       while ( it.hasNext() )
       {
        NamedExpression n = (NamedExpression)it.next();
        if ( n instanceof SecondaryGroupingNamedExpression )
        {

            String secondaryFieldName = n.getName();

            Iterator trafficIt = null;
            try{
                // The traffic-table list is fetched once per secondary key, so each key's view
                // spans all the tables.
                trafficIt = edm.getTraficTables().iterator();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A comma comes before every view except the first, which follows the "cp, " written
            // above.
            if ( !firstSecondaryKey )
            {
                builder.append(", \n        ( \n");
            }
            else
            {
                builder.append("\n          ( \n");
            }

            firstSecondaryKey = false;

            boolean first = true;
            while ( trafficIt.hasNext() )
            {
                // UNION also removes values repeated across the traffic tables.
                if (!first ) builder.append("            union \n");

               builder.append("            select distinct("+secondaryFieldName+") from ");
               builder.append(trafficIt.next()+"      where tstamp between to_date('@startdate', 'YYYY-MM-DD HH24:MI:SS') AND to_date('@enddate', 'YYYY-MM-DD HH24:MI:SS')\n");

               //add filter expressions here
               if ( edm.getSecondaryKeyFilterExpressions() != null )
               {
                    Iterator it2 = edm.getSecondaryKeyFilterExpressions().iterator();

                    while ( it2.hasNext() )
                    {
                        String exp = (String)it2.next();
                        builder.append(" AND ( "+exp+") \n");                
                    }
               }


               first = false;
            }

            // The key's own name is used as the view alias, and outer SQL reaches the values as
            // name.name.
            builder.append("        )"+secondaryFieldName);
        }
       }
               
        builder.append(" \n");                  
                 
        return( builder.toString() );
        
    }
    
	/**
	 * Three-argument NC driver: joins the focal entity table to bt through its FDN attribute and
	 * selects that key as localkey. It then adds instance ids and joins for e by one of three
	 * cases: same entity, a dictionary connection in either direction, or a two-part bridge. Path
	 * tables here are added through NCPathBuilder.
	 */
	private void getNCEntityRollupDriver( SelectStatement cp , WmEntity focalEntity , WmEntity e ) throws Exception
	{
	 
		// add select and entity and join to the NC table
	
		cp.addFromTable( focalEntity.getEntTable() , focalEntity.getEntTable() );
		cp.addSelection( "localkey" , focalEntity.getEntTable() + "." + focalEntity.getFdnAttr() );
		cp.andWhere( focalEntity.getEntTable()+"."+focalEntity.getFdnAttr() + " = bt.localkey" );

		if ( focalEntity.equals( e ) )
		{
			// Same entity: the half-open window timestamp <= tstamp < endstamp picks the one row
			// version current at each bt time.
			cp.addSelection( "traffic_instance_id" , focalEntity.getEntTable()+".nc_id" );
			cp.addSelection( "instance_id" , focalEntity.getEntTable()+".nc_id" );			
			cp.andWhere( focalEntity.getEntTable()+".timestamp <= bt.tstamp" );
			cp.andWhere( focalEntity.getEntTable()+".endstamp > bt.tstamp" );		
			return;
		}

		NCPathBuilder ncPathBuilder = new NCPathBuilder();
		// Seeded with the focal table, which is already in FROM, so path building does not add it
		// a second time.
		HashSet entityTables = new HashSet();
        
		entityTables.add(focalEntity.getEntTable());

		// isEntityAbove returns a connection path or null; the argument order tells this case from
		// the next one.
		EntityConnection ec = _dictionary.isEntityAbove( e , focalEntity );
		if ( ec != null )
		{
			cp.setDistinct();
			cp.addSelection( "traffic_instance_id" , focalEntity.getEntTable() + ".nc_id" );
			cp.addSelection( "instance_id" , focalEntity.getEntTable() + ".nc_id" );
			cp.andWhere( focalEntity.getEntTable()+ "." + focalEntity.getFdnAttr() + " = bt.localkey" );
			WmNCField[] path = ec.getPath();
			// The first path table's validity window must cover bt.tstamp.
			cp.andWhere( "bt.tstamp BETWEEN " + path[0].getTable().tableName() + ".timestamp AND " + path[0].getTable().tableName() +".endstamp" );
			ncPathBuilder.buildNCPath( cp , ec , entityTables );
			return;
		}

		ec = _dictionary.isEntityAbove( focalEntity , e );
		if ( ec != null )
		{
			cp.addSelection( "traffic_instance_id" , e.getEntTable()+".nc_id" );
			cp.addSelection( "instance_id" , e.getEntTable()+".nc_id" );
			WmNCField[] path = ec.getPath();
			ncPathBuilder.buildNCPath( cp , ec , entityTables );
			WmNCField last = path[ path.length-1 ];
			// In this direction the last path field's column carries the key that matches
			// bt.localkey.
			cp.andWhere( last.getTable().tableName() + "." + last.getColumnName() + " = bt.localkey" );
			cp.andWhere( "bt.tstamp BETWEEN " + last.getTable().tableName() + ".timestamp AND " + last.getTable().tableName() + ".endstamp" );
			return;
		}

		// With no direct connection either way, the dictionary returns two connections that are
		// built one after the other.
		EntityConnection bridge[] = _dictionary.buildBridge( focalEntity , e );
		ncPathBuilder.buildNCPath( cp , bridge[0] , entityTables );
		ncPathBuilder.buildNCPath( cp , bridge[1] , entityTables );
		cp.addSelection( "traffic_instance_id" , e.getEntTable() + ".nc_id" );
		cp.addSelection( "instance_id" , e.getEntTable() + ".nc_id" );
		cp.andWhere( e.getEntTable() + ".timestamp <= bt.tstamp" );
		cp.andWhere( e.getEntTable() + ".endstamp > bt.tstamp" );		
	}
	
	/**
	 * Adds e's vendor filter and the selected grouping columns to the NC driver, joining every
	 * table those columns need. Vendor columns are added once, through a check of cp's existing
	 * selections. Grouping columns are selected as entityAlias_fieldAlias. The focal entity's
	 * identifier is skipped because its caller already selected it under that name.
	 */
	private void getNCEntityGrouping( SelectStatement cp , HashSet entityTables , HashSet entityConnections ,
			WmEntity focalEntity , WmEntity e , EntityDataManager edm ) throws Exception
	{
        addVendorFilter( e , null , cp );
		WmVendorIdField vendorIdField = _dictionary.getVendorIdField(e);
		// The vendor id column is added only when e has the field and the entity-data manager does
		// not already define a column of that name.
		if ( e.findField(vendorIdField.fieldName()) != null )
		{
			if ( edm.findField( vendorIdField.fieldName() ) == null )
			{
				cp.addSelection( vendorIdField.fieldName() , e.getEntTable()+".vendor_id" );
			}
		}
        
		Iterator it = edm.getFields().iterator();
		while ( it.hasNext() )
		{
			NamedExpression n = (NamedExpression)it.next();
            
            WmEntity entity = null;
			if ( n instanceof VendorNamedExpression )
			{
                
				VendorNamedExpression vnd = (VendorNamedExpression)n;
				entity = vnd.getEntity();
				vendorIdField = _dictionary.getVendorIdField(entity);
				// Looks up an existing selection so that two vendor expressions on one entity do
				// not select the column twice.
				Object obj = cp._selections.getByName( vendorIdField.fieldName() );
				if ( null == obj )
				{
					cp.addSelection( vendorIdField.fieldName() , entity.getEntTable()+".vendor_id" );
				}
				connectNCTables( cp , entity , entity.getEntTable() , e , entityTables , entityConnections );
			}
			else if ( n instanceof GroupingNamedExpression && ! (n instanceof SecondaryGroupingNamedExpression) )
			{
				GroupingNamedExpression grp = (GroupingNamedExpression)n;
				connectNCTables( cp , grp.getEntity() , grp.getField().tableName() , e , entityTables , entityConnections );
				if ( grp.getEntity() == focalEntity && grp.field.fieldName().equalsIgnoreCase( _dictionary.getEntityIdentifier( focalEntity.entityName() )))
				{
					// handled in above code
				}
				else
				{
					String entityAlias = _dictionary.getEntityAlias( grp.getEntity() );
					// Example: entity alias A and field alias F give the column name A_F, the same
					// form that addNCEntityKeys and addAllEntityKeys read back.
					String fieldName = entityAlias + "_" + _dictionary.getFieldnameAlias(grp.getField().fieldName());
					cp.addSelection( fieldName , grp.getField().tableName()+"."+grp.getField().tableColumn() );
				}
			}
		}
	}	
	
	/**
	 * Four-argument NC driver used by getEntityRollupDriver: instance_id is always the focal
	 * table's nc_id, while traffic_instance_id depends on the case. Every case ends in
	 * getNCEntityGrouping, and one pair of table and connection sets is shared throughout, so
	 * tables and joins added by the path walk are not added again by the grouping columns.
	 */
	private void getNCEntityRollupDriver( SelectStatement cp , WmEntity focalEntity , WmEntity e , EntityDataManager edm ) throws Exception
	{
        // Column name for the focal identifier: entity alias, an underscore, then the aliased
        // identifier field name.
        String localkey = _dictionary.getEntityAlias( focalEntity ) + "_" +
            _dictionary.getFieldnameAlias(_dictionary.getEntityIdentifier( focalEntity.entityName() ));

		cp.addFromTable( focalEntity.getEntTable() , focalEntity.getEntTable() );
		cp.addSelection( localkey , focalEntity.getEntTable() + "." + focalEntity.getFdnAttr() );
        cp.addSelection( "instance_id" , focalEntity.getEntTable()+".nc_id" );
        // The focal row version must be valid at each bt timestamp, bounds included.
        cp.andWhere( "bt.tstamp BETWEEN " + focalEntity.getEntTable() + ".timestamp AND " + focalEntity.getEntTable() +".endstamp" );
		cp.andWhere( focalEntity.getEntTable()+"."+focalEntity.getFdnAttr() + " = bt.localkey" );

		HashSet entityTables = new HashSet();
		HashSet entityConnections = new HashSet();
		entityTables.add(focalEntity.getEntTable());
		if ( focalEntity.equals( e ) )
		{
            String table = focalEntity.getEntTable(); 
            cp.addSelection( "traffic_instance_id" , table+".nc_id" );
			getNCEntityGrouping( cp , entityTables , entityConnections , focalEntity , e , edm );
			return;
		}

		EntityConnection ec = _dictionary.isEntityAbove( e , focalEntity );
		if ( ec != null )
		{
			cp.setDistinct();
			cp.addSelection( "traffic_instance_id" , focalEntity.getEntTable() + ".nc_id" );
			// Uses the local buildNCPath, which also records connections so repeated entity pairs
			// get a single join.
			buildNCPath( cp , ec , entityTables , entityConnections );
			getNCEntityGrouping( cp , entityTables , entityConnections , focalEntity , e , edm );
			return;
		}

		ec = _dictionary.isEntityAbove( focalEntity , e );
		if ( ec != null )
		{
			cp.addSelection( "traffic_instance_id" , e.getEntTable()+".nc_id" );
			buildNCPath( cp , ec , entityTables , entityConnections );
			getNCEntityGrouping( cp , entityTables , entityConnections , focalEntity , e , edm );
			return;
		}

		EntityConnection bridge[] = _dictionary.buildBridge( focalEntity , e );
		buildNCPath( cp , bridge[0] , entityTables , entityConnections );
		buildNCPath( cp , bridge[1] , entityTables , entityConnections );
		cp.addSelection( "traffic_instance_id" , e.getEntTable() + ".nc_id" );
		getNCEntityGrouping( cp , entityTables , entityConnections , focalEntity , e , edm );
	}

	/**
	 * Adds the grouping keys to ss. When srcName is cp the keys are driver-level; otherwise this
	 * is an entity-data query, and rollup follows the grouping data. Key objects are renamed in
	 * place by getKeynameAlias, and non-focal keys are replaced by new GroupingNamedExpressions
	 * named entityAlias_fieldAlias. Comment "ER" on ss chooses derived column names over raw
	 * expressions.
	 */
	public void addNCEntityKeys( String srcName , SelectStatement ss ) throws Exception
	{
		Iterator it = _groupingData.getKeys().iterator();
		boolean rollup = false;
		boolean edQuery = false;
		if ( ! "cp".equals( srcName ) )
		{
			rollup = _groupingData.getDoRollup();
			edQuery = true;
		}

		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			
			 _logger.info("addNCEnitityKeys() 1 - about to call getKeynameAlias()"  );
             // Renames the key object held by the grouping data, so later readers see the aliased
             // name.
             getKeynameAlias(key);
			
			WmEntity entity = key.getEntity();
			// Instance keys are never grouped by; an entity-data query keeps one value per group
			// with min(), and the driver level adds nothing.
			if ( key instanceof InstanceNamedExpression )
			{
				if ( ! "cp".equals( srcName ) )
				{
					String expr = _dictionary.getEntityAlias( entity ) + "_" + _dictionary.getFieldnameAlias( key.getField().fieldName() );
					_logger.info("addNCEnitityKeys() - expr set to: " + expr );
					ss.addSelection( expr , "min(" + expr + ")" );
				}
				continue;
			}
			
			// At driver level the focal entity's identifier is skipped; addTimeKeys adds it from
			// cp in hierarchy mode.
			if ( ! edQuery && entity == _groupingData.getEntity() && key.getExpression().equalsIgnoreCase( _dictionary.getEntityIdentifier( _groupingData.getEntity().entityName() )) ) continue;
			
            // Default source column; the branches below may replace it with a raw expression or a
            // bare name.
            String expr = srcName+"."+key.getName();
			WmEntity focalEntity = _groupingData.getEntity();
			if ( edQuery )
			{                                                      
                if ( key instanceof VendorNamedExpression )
                {
                    expr = key.getExpression();
                }
                else if ( key instanceof SecondaryGroupingNamedExpression )
                {
                }  
                else if ( key instanceof GroupingNamedExpression )
                {
                    GroupingNamedExpression grp = (GroupingNamedExpression)key;  
                    // Only an ss commented "ER" reads the derived entityAlias_fieldAlias column;
                    // other statements use the raw expression.
                    if ( ! "ER".equals(ss.getComment()))
                    {                            
                        expr = key.getExpression();
                    }
                    else
                    {
                        expr = _dictionary.getEntityAlias( key.getEntity() ) + "_" + _dictionary.getFieldnameAlias( key.getField().fieldName() );
                        key = new GroupingNamedExpression( expr , expr , "" , key.getEntity() , key.getAggregationType() , key.getField() );
                        _logger.info("addNCEnitityKeys() 2 - about to call getKeynameAlias()"  );
	                    getKeynameAlias(key);
                    }
                }
			}
			
            if ( key instanceof SecondaryGroupingNamedExpression )
            {
                SecondaryGroupingNamedExpression sKey = (SecondaryGroupingNamedExpression)key;
                
                // A secondary key is referenced by its bare name in entity-data queries and when
                // only one traffic table exists, and keeps the srcName prefix otherwise.
                if ( edQuery )
                {
                    expr = key.getName();
                }
                else  if ( ! hasMultipleTrafficTables() )
                {
                    expr = key.getName();                            
                }
                
                // Records the table mode on the key itself so its own SQL can match the wrapper
                // built for multiple tables.
                sKey.setMutipleTableQuery(hasMultipleTrafficTables());
                
            }  
            
			if ( key.getEntity() != focalEntity )
			{
				// Keys of other entities are read from the entityAlias_fieldAlias columns that the
				// NC driver selects.
				expr = _dictionary.getEntityAlias( key.getEntity() ) + "_" + _dictionary.getFieldnameAlias( key.getField().fieldName() );
				key = new GroupingNamedExpression( expr , expr , "" , key.getEntity() , key.getAggregationType() , key.getField() );
                 _logger.info("addNCEnitityKeys() 3 - about to call getKeynameAlias()"  );
	             getKeynameAlias(key);
	             
			}
            
			if ( rollup )
			{                                             
				ss.addRollupKey( key , expr );
			}
			else
			{
	
				ss.addKey( key , expr );
			}
		}
	}
	
	/**
	 * Adds the grouping keys without renaming them. At driver level a key reads srcName.name; in
	 * an entity-data query, vendor keys use their raw expression and the others read
	 * ed.<name-mapped entityAlias_expression>. Outside hierarchy mode the source name becomes ed.
	 */
	public void addEntityKeys( String srcName , SelectStatement ss )
	{
		Iterator it = _groupingData.getKeys().iterator();
		boolean rollup = false;
		boolean edQuery = false;
		if ( ! "cp".equals( srcName ) )
		{
			rollup = _groupingData.getDoRollup();
			edQuery = true;
			srcName = _dictionary.getHierarchyMode() ? srcName : "ed";
		}

		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			WmEntity entity = key.getEntity();
			String expr = srcName+"."+key.getName();
			if ( edQuery )
			{
                if ( key instanceof VendorNamedExpression )
                {
                    expr = key.getExpression();
                }
                else
                {
                    expr = "ed." + getAlias( _dictionary.getEntityAlias( entity ) + "_" + key.getExpression() );
                }
			}

			if ( rollup )
			{
				ss.addRollupKey( key , expr );
			}
			else
			{
				ss.addKey( key , expr );
			}
		}
	}

    /**
     * Adds every grouping key from getAllKeys as srcName.name, with rollup only away from the
     * driver level. Grouping keys that are not secondary use the entityAlias_fieldAlias column
     * name; the rest keep their own name.
     */
    public void addAllEntityKeys( String srcName , SelectStatement ss )
	{
        Iterator it = _groupingData.getAllKeys().iterator();
		boolean rollup = false;
		if ( ! "cp".equals( srcName ) )
		{
			rollup = _groupingData.getDoRollup();
		}

		while ( it.hasNext() )
		{
            NamedExpression key = (NamedExpression)it.next();            
            String name = key.getName();                      
            
            if ( key instanceof SecondaryGroupingNamedExpression )
            {
                name = key.getName();
            }
            else if ( key instanceof GroupingNamedExpression )
            {    
                name = _dictionary.getEntityAlias( key.getEntity() ) + "_" + _dictionary.getFieldnameAlias( key.getField().fieldName() );
            }
                        
            String expr = srcName+"."+name;
            
         
            _logger.info("addAllEntityKeys() - about to call getKeynameAlias()"  );
             // name was taken before this rename, so the plain addKey call uses the earlier name
             // while the rollup call passes the renamed key.
             getKeynameAlias(key);
			
            if ( rollup )
            {
                ss.addRollupKey( key , expr );
            }
            else
            {
                ss.addKey( name , expr );
            }
		}
	}
    
	/**
	 * Adds the driver-side keys to ss: the focal identifier column in hierarchy mode, the instance
	 * column, and each top-level time key built on cp.tstamp. A grouping InstanceNamedExpression
	 * turns the instance column from a key into min(cp.instance_id), so rows of several instances
	 * fall into one group.
	 */
	public void addTimeKeys( SelectStatement ss ) throws Exception
	{
		if ( _dictionary.getHierarchyMode() ) 
		{
			WmEntity focalEntity = _groupingData.getEntity();
			String field = _dictionary.getEntityAlias( focalEntity ) + "_" + _dictionary.getFieldnameAlias( _dictionary.getEntityIdentifier( focalEntity.entityName() ) );
			ss.addKey( field , "cp." + field );
		}

		InstanceNamedExpression instance = null;
		Iterator keyIt = _groupingData.getKeys().iterator();
		// Only the first instance key found is used.
		while ( keyIt.hasNext() )
		{
			NamedExpression key = (NamedExpression)keyIt.next();
			if ( key instanceof InstanceNamedExpression )
			{
				instance = (InstanceNamedExpression)key;
				break;
			}
		}
		if ( instance == null )
		{
			ss.addKey( "instance_id" , "cp.instance_id" );
		}
		else
		{
             _logger.info("addTimeKeys() - adding selection to sql statement: " + instance.getName() + " and: min(cp.instance_id)"  );
			ss.addSelection( instance.getName() , "min(cp.instance_id)" );
		}

		Iterator it = _groupingData.getTimeKeys().iterator();
		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			// Time keys with a parent name are left out, and so are those whose expression does
			// not contain cp.tstamp.
			if ( key.getParentName().length() == 0 )
			{
				if ( key.getExpression().indexOf( "cp.tstamp" ) >= 0 )
				{
					if ( _groupingData.getDoRollup() )
					{
						// The expression goes through tstampKeyName, which returns it unchanged
						// unless a subclass overrides it.
						ss.addRollupKey( key , tstampKeyName( key.getExpression() ) );
					}
					else
					{
						ss.addKey( key.getName() , tstampKeyName( key.getExpression() ) );
					}
				}
			}
		}
	}
	
	/**
	 * Re-groups an outer statement on time-key columns already computed in fromName, with the same
	 * filters as above but no rollup.
	 */
	public void addTimeKeys( String fromName , SelectStatement ss )
	{
		Iterator it = _groupingData.getTimeKeys().iterator();
		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			if ( key.getParentName().length() == 0 )
			{
				if ( key.getExpression().indexOf( "cp.tstamp" ) >= 0 )
				{
					ss.addKey( key.getName(), fromName+"."+key.getName() );
				}
			}
		}
	}
	
	/**
	 * Builds an ed subquery with EntityDataQuery centred on local, covering every grouping key and
	 * field that names a parent entity; that entity and field are resolved through the dictionary.
	 * The grouping filter string is ANDed into ed. ed joins ss on TimeScope.instance_id only if
	 * buildQuery returns a non-empty focal alias; otherwise ed is left out of ss.
	 */
	public void addEntityDataQuery( SelectStatement ss , WmEntity local ) throws Exception
	{
		SelectStatement ed = new SelectStatement("ed");
		EntityDataQuery q = new EntityDataQuery();
		q.setFocalEntity( local );

		Iterator it = _groupingData.getKeys().iterator();
		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			if ( key.getParentName().length() > 0 )
			{
				WmEntity e = _dictionary.findEntity( key.getParentName() );
				String keyName = key.getExpression();
				WmField f = _dictionary.findField( e , keyName );
				q.addField( f , key.getName() );
			}
		}

		it = _groupingData.getAllFields().iterator();
		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			if ( key.getParentName().length() > 0 )
			{
				WmEntity e = _dictionary.findEntity( key.getParentName() );
				String keyName = key.getExpression();
				WmField f = _dictionary.findField( e , keyName );
				q.addField( f , key.getName() );
			}
		}

		String focalInstanceContextAlias = q.buildQuery( ed , _dictionary );
		if ( _groupingData.getFilterString().length() > 0 )
		{
			ed.andWhere( _groupingData.getFilterString() );
		}
		if ( focalInstanceContextAlias.length() > 0 )
		{
			ss.addFrom( ed.getName() , ed.getStatement() , true );
			ss.andWhere( ed.getName()+".instance_id = TimeScope.instance_id" );
		}
	}

	/**
	 * Joins a chain of instance-context rows from fromEntity to toEntity into ss, each one tied to
	 * wmn_context rows with context_use 'R' and to its wmn_entity row by entity name. When
	 * fromEntity.isAncestor(toEntity), the walk climbs from fromEntity and fromEntity's alias is
	 * tied to TimeScope; otherwise it climbs from toEntity until fromEntity, and the alias under
	 * it is tied to TimeScope. Returns the alias at the far end of the chain.
	 */
	public String addTreeTables( SelectStatement ss , WmEntity fromEntity , WmEntity toEntity )
	{
		String result = "";

		ss.addFromTable( "c" , "wmn_context" );
		ss.andWhere( "c.context_use = 'R'" );
		if ( fromEntity.isAncestor( toEntity ) )
		{
			// rolling down
			WmEntity walker = fromEntity;
			while ( walker != null && ! toEntity.isAncestor( walker ) )
			{
                String icAlias = getICAlias(walker);
				ss.addFromTable( icAlias , "wmn_instance_context" );
				ss.andWhere( icAlias+".context_id = c.context_id" );
				ss.andWhere( icAlias+".entity_id = "+walker.entityId() );

				String entityAlias = getAlias( EntityDataQuery.entityAlias( walker ) );
				ss.addFromTable( entityAlias , "wmn_entity" );
				ss.andWhere( icAlias+".entity_id = "+entityAlias+".entity_id" );
				// The entity name is quoted into the SQL as a literal.
				ss.andWhere( entityAlias+".entity_name = '"+walker.entityName()+"'" );

				// Applies the Cell/ECP LocalKey filter to each step of the chain.
				blockLucentCellZero(ss,walker,icAlias);

				WmEntity parent = walker.parent();
				if ( parent != null && ! toEntity.isAncestor( parent ) )
				{
					String pic = getICAlias( parent );
					ss.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
				}
				else
				{
					// The last step of the climb is the alias that is returned.
					result = icAlias;
				}
				walker = parent;
			}
			String icAlias = getICAlias( fromEntity );
			ss.andWhere( icAlias+".instance_id = TimeScope.instance_id" );
		}
		else
		{
			WmEntity walker = toEntity;
			while ( walker != null && walker != fromEntity )
			{
				String icAlias = getICAlias( walker );
				ss.addFromTable( icAlias , "wmn_instance_context" );
				ss.andWhere( icAlias+".context_id = c.context_id" );
				ss.andWhere( icAlias+".entity_id = "+walker.entityId() );

				String entityAlias = getAlias( EntityDataQuery.entityAlias( walker ) );
				ss.addFromTable( entityAlias , "wmn_entity" );
				ss.andWhere( icAlias+".entity_id = "+entityAlias+".entity_id" );
				ss.andWhere( entityAlias+".entity_name = '"+walker.entityName()+"'" );

				blockLucentCellZero(ss,walker,icAlias);

				WmEntity parent = walker.parent();
				if ( parent != null && parent != fromEntity )
				{
					String pic = getICAlias( parent );
					ss.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
				}
				else
				{
					ss.andWhere( icAlias+".parentinstance_id = TimeScope.instance_id" );
				}
				walker = parent;
			}
			result = getICAlias( toEntity );
		}

		return( result );
	}

	public String addTreeTables( SelectStatement ss , WmEntity toEntity )
	{
		// Uses the grouping data's focal entity as the start of the chain.
		WmEntity fromEntity = _groupingData.getEntity();
		return( addTreeTables( ss , fromEntity , toEntity));
	}

	/**
	 * Vee-shaped join through topEntity: an up leg of _up aliases from fromEntity, whose first
	 * alias is tied to TimeScope, and a down leg of _dn aliases from toEntity. The legs meet where
	 * their top aliases share a parentinstance_id. Returns toEntity's _dn alias.
	 */
	public String addVeeTables( SelectStatement ss , WmEntity fromEntity , WmEntity topEntity , WmEntity toEntity )
	{
		String result = "";

		ss.addFromTable( "c" , "wmn_context" );
		ss.andWhere( "c.context_use = 'R'" );
		// Records wmn_entity aliases added on the up leg, so an entity on both legs gets only one
		// wmn_entity alias.
		Set entityTables = new HashSet();
		WmEntity walker = fromEntity;
		while ( walker != null && walker != topEntity )
		{
			String icAlias = getICAlias( walker , "_up" );
			ss.addFromTable( icAlias , "wmn_instance_context" );
			ss.andWhere( icAlias+".context_id = c.context_id" );
			ss.andWhere( icAlias+".entity_id = "+walker.entityId() );
			if ( walker == fromEntity )
			{
				ss.andWhere( icAlias+".instance_id = TimeScope.instance_id" );
			}
			String entityAlias = EntityDataQuery.entityAlias( walker );
			entityTables.add( entityAlias );
			ss.addFromTable( entityAlias , "wmn_entity" );
			ss.andWhere( icAlias+".entity_id = "+entityAlias+".entity_id" );
			ss.andWhere( entityAlias+".entity_name = '"+walker.entityName()+"'" );

			blockLucentCellZero(ss,walker,icAlias);

			WmEntity parent = walker.parent();
			if ( parent == topEntity )
			{
				result = icAlias;
			}
			else
			{
				String pic = getICAlias( parent , "_up" );
				ss.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
			}
			walker = parent;
		}

		walker = toEntity;
		while ( walker != null && walker != topEntity )
		{
			String icAlias = getICAlias( walker , "_dn" );
			ss.addFromTable( icAlias , "wmn_instance_context" );
			ss.andWhere( icAlias+".context_id = c.context_id" );
			ss.andWhere( icAlias+".entity_id = "+walker.entityId() );
			String entityAlias = EntityDataQuery.entityAlias( walker );
			// When the alias is already present, its entity_id join is skipped; the literal
			// entity_id predicate above still limits the row.
			if ( ! entityTables.contains( entityAlias ) )
			{
				ss.addFromTable( entityAlias , "wmn_entity" );
				ss.andWhere( entityAlias+".entity_name = '"+walker.entityName()+"'" );
				ss.andWhere( icAlias+".entity_id = "+entityAlias+".entity_id" );
			}

			blockLucentCellZero(ss,walker,icAlias);

			WmEntity parent = walker.parent();
			if ( parent == topEntity )
			{
				// result holds the up-leg alias just below the common ancestor, set during the
				// first loop.
				ss.andWhere( icAlias+".parentinstance_id = "+result+".parentinstance_id" );
			}
			else
			{
				String pic = getICAlias( parent , "_dn" );
				ss.andWhere( icAlias+".parentinstance_id = "+pic+".instance_id" );
			}
			walker = parent;
		}
		result = getICAlias( toEntity , "_dn" );

		return( result );
	}

	public String tstampKeyName( String col )
	{
		// A public hook that returns the expression unchanged; a subclass can override it to
		// rewrite cp.tstamp expressions for addTimeKeys.
		return( col );
	}
	
    
    /**
     * A directed pair of entities, compared by reference, marking a source-to-target join already
     * written. The hash is the sum of the two entity ids, so (A,B) and (B,A) share a hash bucket
     * (ids 4 and 9 give 13 either way), but equals still tells them apart.
     */
    private static class EntityConnectionKey
    {
        private final WmEntity from;
        private final WmEntity to;
        
        EntityConnectionKey( WmEntity from , WmEntity to )
        {
            this.from = from; this.to = to;
        }

        public int hashCode()
        {
            return( from.entityId() + to.entityId() );
        }
        
        public boolean equals( Object key )
        {
            EntityConnectionKey other = (EntityConnectionKey)key;
            return( this.from == other.from && this.to == other.to );
        }
    }
        
    /**
     * Writes one connection path into select. Each path table is added once, with a window on
     * bt.tstamp. From the second step on, a table that is not the source's own table is
     * outer-joined to the source table on its FDN attribute. Each new source-target pair gets one
     * join to the target. The final target's own table is added last.
     */
    protected void buildNCPath( SelectStatement select , EntityConnection ec , HashSet entityTables , HashSet entityConnections )
    {
        WmNCField[] path = ec.getPath();
        WmEntity target = null;       
        for ( int i = 0 ; i < path.length ; i++ )
        {
            target = path[i].getTargetEntity();
            WmEntity source = path[i].entity();
            
            String tableName = path[i].getTable().tableName();
            
            // add these tables to the query and build the joins.
            // ignore duplicates
            if ( ! entityTables.contains( tableName ) )
            {
                entityTables.add( tableName );
                select.addFromTable( tableName , tableName );
                // Every table added to the driver is limited to its row versions valid at
                // bt.tstamp, bounds included.
                select.andWhere("bt.tstamp BETWEEN " + tableName + ".timestamp AND " + tableName + ".endstamp" );
            }
                
            // add outer join between nc tables
            if ( ! source.getEntTable().equals(tableName) && i != 0 )
            {
                if ( ! entityTables.contains( source.getEntTable() ) ) 
                {
                    entityTables.add( source.getEntTable() );
                    select.addFromTable( source.getEntTable() , source.getEntTable() );
                    select.andWhere("bt.tstamp BETWEEN " + source.getEntTable() + ".timestamp AND " + source.getEntTable() + ".endstamp" );
                }
                // Uses the (+) outer-join marker, so source rows are kept even with no match in
                // the path table.
                select.andWhere( tableName+"."+source.getFdnAttr()+" (+)= "+source.getEntTable()+"."+source.getFdnAttr() );
            }
            
            EntityConnectionKey ecKey = new EntityConnectionKey(source,target);
            // The connection set prevents a repeated entity pair from adding its target join
            // twice.
            if ( ! entityConnections.contains(ecKey) )
            {
                entityConnections.add( ecKey );                
                
                if ( _useRehoming )
                {
                	// With rehoming, the path column is equated directly to the target's FDN
                	// attribute.
                	select.andWhere( tableName+"."+path[i].getColumnName()+" = "+target.getEntTable()+"."+target.getFdnAttr() );
                }
                else
                {
	                // join to a generic entity using a time-dependent NC subselect
	                String tableAlias = tableName + "1";
	                // Otherwise the target must be among the currently valid values. Example: path
	                // table T, column C, source FDN F, target table U with FDN G gives "U.G IN
	                // (SELECT T1.C FROM T T1 WHERE T1.F = T.F AND T1.endstamp > SYSDATE)".
	                select.andWhere(new StringBuffer().append(target.getEntTable()).append(".")
	                        .append(target.getFdnAttr()).append(" IN (\n")
	                        .append("           SELECT ").append(tableAlias).append(".").append(path[i].getColumnName()).append("\n")
	                        .append("           FROM ").append(tableName).append(" ").append(tableAlias).append("\n")
	                        .append("           WHERE ").append(tableAlias).append(".").append(source.getFdnAttr()).append(" = ").append(tableName).append(".").append(source.getFdnAttr()).append("\n")
	                        .append("             AND ").append(tableAlias).append(".endstamp > SYSDATE)")
	                        .toString());
                }
            }
        }
        
        // Only the final step's target table is added here; intermediate targets enter only
        // through their path tables.
        if ( target != null && ! entityTables.contains( target.getEntTable() ) )
        {
            entityTables.add( target.getEntTable() );
            select.addFromTable( target.getEntTable() , target.getEntTable() );
            select.andWhere("bt.tstamp BETWEEN " + target.getEntTable() + ".timestamp AND " + target.getEntTable() + ".endstamp" );
        }
    }
    
	/**
	 * Recursively joins the table that holds an entity field into the driver. A field table other
	 * than the entity's own is joined after the entity's table, on the entity's FDN attribute and
	 * at bt.tstamp. The entity's own table is reached from baseEntity by a dictionary connection
	 * in either direction, or else by a bridge.
	 */
	private void connectNCTables( SelectStatement ed , WmEntity entity , String table , WmEntity baseEntity , HashSet entityTables , HashSet entityConnections ) throws WmDictionaryException
	{
		// do a recursive search
		if ( entityTables.contains( table ) ) return;

		// Connecting the entity table first means the FDN equality below always refers to a table
		// that is already joined.
		if ( ! table.equals( entity.getEntTable() ))
		{
			connectNCTables( ed , entity , entity.getEntTable() , baseEntity , entityTables , entityConnections );

			ed.addFromTable( table , table );
			ed.andWhere( entity.getEntTable()+"."+entity.getFdnAttr() + " = " + table+"."+entity.getFdnAttr() );
            // Half-open window: the field row's version must start at or before bt.tstamp and end
            // after it.
            ed.andWhere(table + ".timestamp <= " + "bt.tstamp" );
            ed.andWhere(table + ".endstamp > " +"bt.tstamp" );
			entityTables.add( table );
            
			return;
		}

		// Both directions are tried before falling back to the two-part bridge.
		EntityConnection ec = _dictionary.isEntityAbove( baseEntity , entity );
		if ( ec == null )
		{
			ec = _dictionary.isEntityAbove( entity , baseEntity );
		}

		if ( ec == null )
		{
			EntityConnection bridge[] = _dictionary.buildBridge( baseEntity , entity );
			buildNCPath( ed , bridge[0] , entityTables , entityConnections );
			buildNCPath( ed , bridge[1] , entityTables , entityConnections );
		}
		else
		{
			buildNCPath( ed , ec , entityTables , entityConnections );
		}
	}

	public void addEntityTables(SelectStatement ss,
			EntityDataManager entityDataManager) throws LocalizedException
	{
		// In hierarchy mode nothing is added here; the NC driver selects its entity columns itself
		// through getNCEntityGrouping.
		if ( _dictionary.getHierarchyMode() )
		{
	        return;
		}
		
		SelectStatement ed = new SelectStatement("ed");
        // ed is built with a no-merge hint, and the IC builder then fills it and joins it into ss.
        ed.setNoMergeHint();
        
		if ( _dictionary.getHierarchyMode() )
		{
			addNCEntityTables(ed, ss, entityDataManager);
		}
		else
		{
			addICEntityTables( ed , ss , entityDataManager );
		}
		
	}
	
	/**
	 * Same recursion as the six-argument version but for the standalone ed subquery, which has no
	 * bt. Field tables therefore match the entity table by overlapping validity windows, and paths
	 * come from NCPathBuilder without a connection set.
	 */
	private void connectNCTables( SelectStatement ed , WmEntity entity , String table , WmEntity baseEntity , HashSet entityTables ) throws WmDictionaryException
	{
		// do a recursive search
		if ( entityTables.contains( table ) ) return;

		if ( ! table.equals( entity.getEntTable() ))
		{
			connectNCTables( ed , entity , entity.getEntTable() , baseEntity , entityTables );

			ed.addFromTable( table , table );
			ed.andWhere( entity.getEntTable()+"."+entity.getFdnAttr() + " = " + table+"."+entity.getFdnAttr() );
			// The two predicates together require the two tables' timestamp/endstamp intervals to
			// overlap.
			ed.andWhere(entity.getEntTable() + ".timestamp < " + table + ".endstamp" );
			ed.andWhere(entity.getEntTable() + ".endstamp   > " + table + ".timestamp" );
			entityTables.add( table );
			return;
		}

		EntityConnection ec = _dictionary.isEntityAbove( baseEntity , entity );
		if ( ec == null )
		{
			ec = _dictionary.isEntityAbove( entity , baseEntity );
		}
		NCPathBuilder ncPathBuilder = new NCPathBuilder();
		if ( ec == null )
		{
			EntityConnection bridge[] = _dictionary.buildBridge( baseEntity , entity );
			ncPathBuilder.buildNCPath( ed , bridge[0] , entityTables );
			ncPathBuilder.buildNCPath( ed , bridge[1] , entityTables );
		}
		else
		{
			ncPathBuilder.buildNCPath( ed , ec , entityTables );
		}
	}
	
	/**
	 * Builds the hierarchy-mode ed subquery: the first entity in the sequence supplies
	 * from_instance_id, vendor filter and vendor column, and each vendor or plain grouping field
	 * joins the tables it needs and selects its entityAlias_fieldAlias column. ed joins ss on
	 * from_instance_id = TimeScope.instance_id.
	 */
	public void addNCEntityTables(SelectStatement ed,
			SelectStatement ss, EntityDataManager entityDataManager) throws LocalizedException {
		EntitySequence sequence = entityDataManager.getEntitySequence();
		HashSet entityTables = new HashSet();
		WmEntity trafficEntity = sequence.get( 0 );
		ed.addSelection( "from_instance_id" , trafficEntity.getEntTable() + ".nc_id" );
		ed.addFromTable( trafficEntity.getEntTable(), trafficEntity.getEntTable() );
		// Only the traffic-entity row version valid at the @enddate token is kept, with the token
		// written as literal text.
		ed.andWhere(trafficEntity.getEntTable() + ".timestamp < to_date('@enddate', 'YYYY-MM-DD HH24-MI-SS')" );
		ed.andWhere(trafficEntity.getEntTable() + ".endstamp > to_date('@enddate', 'YYYY-MM-DD HH24-MI-SS')" );
		addVendorFilter(trafficEntity, null ,ed );
		
		WmVendorIdField vendorIdField = _dictionary.getVendorIdField(trafficEntity);
		if ( trafficEntity.findField(vendorIdField.fieldName()) != null )
		{
			if ( entityDataManager.findField( vendorIdField.fieldName() ) == null )
			{
				ed.addSelection( vendorIdField.fieldName() , trafficEntity.getEntTable() + ".vendor_id" );
			}
		}
		
		entityTables.add( trafficEntity.getEntTable() );
		Iterator it = entityDataManager.getFields().iterator();
		while ( it.hasNext() )
		{
			NamedExpression n = (NamedExpression)it.next();
			WmEntity entity = null;
			if ( n instanceof VendorNamedExpression )
			{
				VendorNamedExpression vnd = (VendorNamedExpression)n;
				entity = vnd.getEntity();
				vendorIdField = _dictionary.getVendorIdField(entity);
				// Unlike the driver version, this vendor column is added without checking for an
				// existing selection.
				ed.addSelection( vendorIdField.fieldName() , entity.getEntTable()+".vendor_id" );
				connectNCTables( ed , entity , entity.getEntTable() , trafficEntity , entityTables );
			}
			else
			{
                // Secondary and instance fields add no column here; every other field that is not
                // a vendor field is treated as a GroupingNamedExpression.
                if (!(n instanceof SecondaryGroupingNamedExpression)){
                    if (!(n instanceof InstanceNamedExpression)){
                        GroupingNamedExpression grp = (GroupingNamedExpression)n;
					connectNCTables( ed , grp.getEntity() , grp.getField().tableName() , trafficEntity , entityTables );
					String entityAlias = _dictionary.getEntityAlias( grp.getEntity() );
					String fieldName = entityAlias + "_" + _dictionary.getFieldnameAlias(grp.getField().fieldName());

					ed.addSelection( fieldName , grp.getField().tableName()+ "." + grp.getField().tableColumn() );
                    }
                }
			}
		}
		ss.addFrom( ed.getName() , ed.getStatement() , true );
		ss.andWhere( ed.getName()+".from_instance_id = TimeScope.instance_id" );
	}
                

	/**
	 * Builds the IC ed subquery from the entity sequence. Each entry gets an instance-context
	 * alias, its EntityData tables or its own entity table joined on instance_id, and a link to
	 * the previous entry when one is the other's parent. The last entry supplies from_instance_id
	 * and the first supplies emit_instance_id. A highest entity, if set, extends the chain upward.
	 * Every field is then selected, and ed joins ss on from_instance_id = TimeScope.instance_id.
	 */
	public void addICEntityTables( SelectStatement ed , SelectStatement ss , EntityDataManager entityDataManager ) throws LocalizedException
	{
		EntitySequence sequence = entityDataManager.getEntitySequence();
		Set entityTables = new HashSet();
		WmEntity initialEntity = sequence.get( 0 );
		String initialAlias = entityDataManager.generateICAlias(0);
		WmEntity lastEntity = initialEntity;
		String lastAlias = initialAlias;
		for ( int i = 0 ; i < sequence.size() ; i++ )
		{
			WmEntity entity = sequence.get( i );
			String icAlias = entityDataManager.generateICAlias(i);
			String entityAlias = entityDataManager.generateEntityAlias(i);
			ed.addFromTable( icAlias , "wmn_instance_context" );
			ed.andWhere( icAlias+".context_id = "+_contextId );
			ed.andWhere( icAlias+".entity_id = "+entity.entityId() );
			blockLucentCellZero(ed,entity,icAlias);
            addVendorFilter( entity , icAlias , ed );
			
			if ( ! entityTables.contains( entityAlias ) )
			{
				entityTables.add( entityAlias );
			}

			EntityData e = entityDataManager.getEntityData( i );
			if ( e != null )
			{
				Iterator it = e.getEntityTables().iterator();
				while ( it.hasNext() )
				{
					EntityTable tbl = (EntityTable)it.next();
                    
                    String entityTableName = tbl.getTableName();
                    // Skipped because the loop already added this entity's wmn_instance_context
                    // row under icAlias.
                    if ( "wmn_instance_context".equals(entityTableName))
                    {
                        // this table was added to the query at the top of the loop
                        continue;
                    }
                    
					String entityTableAlias = tbl.getTableAlias();
					ed.addFromTable( entityTableAlias , entityTableName );
					ed.andWhere( entityTableAlias+".instance_id = "+icAlias+".instance_id" );
				}
			}
			else if ( _forceEntityTableJoins )
			{
				if ( entity.getEntTable() != null )
				{
					String entityTableName = entity.getEntTable();
					// The alias is generated by WmSqlUtil from the prefix "f", the index and the
					// table name, so each sequence position gets its own alias.
					String entityTableAlias = WmSqlUtil.makeValidOracleName( "f" , i , entityTableName );
					ed.addFromTable( entityTableAlias , entityTableName );
					ed.andWhere( entityTableAlias+".instance_id = "+icAlias+".instance_id" );
				}
			}

			// Example: sequence [Child, Parent]; at i=1, Child's parent is Parent, so Parent's
			// instance_id must equal Child's parentinstance_id. Neighbouring entries that are not
			// parent and child get no join.
			if ( i > 0 )
			{			
				if ( lastEntity.parent() == entity )
				{
					ed.andWhere( icAlias+".instance_id = "+lastAlias+".parentinstance_id" );
				}
				else if ( entity.parent() == lastEntity )
				{
					ed.andWhere( icAlias+".parentinstance_id = "+lastAlias+".instance_id" );
				}
				else
				{
					// can't make the cross connect
				}
			}
			lastEntity = entity;
			lastAlias = icAlias;
		}

		// The last sequence entry's instance is what ed exposes to TimeScope.
		ed.addSelection( "from_instance_id" , lastAlias+".instance_id" );

		/* add the vendor id selection if necessary */
		WmVendorIdField vendorIdField = _dictionary.getVendorIdField(lastEntity);
		if ( lastEntity.findField(vendorIdField.fieldName()) != null )
		{
			if ( entityDataManager.findField( vendorIdField.fieldName() ) == null )
			{
				ed.addSelection( vendorIdField.fieldName() , lastAlias+".vendor_id" );
			}
		}
		
		// The first sequence entry's instance is exposed under a separate column.
		ed.addSelection( "emit_instance_id" , initialAlias+".instance_id" );
		WmEntity highest = entityDataManager.getEntityDataExtra().getHighestEntity();
		if ( highest != null )
		{
			// The climb starts from the sequence entry at the index sequence.highest() reports.
			int highidx = sequence.highest();
			WmEntity entity = sequence.get( highidx );
			lastAlias = entityDataManager.generateICAlias( highidx );
			lastEntity = entity;

			// A highest entity that is neither this entity nor passes entity.isAncestor(highest)
			// cannot be reached by climbing parents, so the report is rejected.
			if ( entity != highest && ! entity.isAncestor( highest ) )
			{
				throw new LocalizedException( "report.invalid.entityfilter" );
			}
			
			// Each added parent is tied to the alias below it through parentinstance_id, and no
			// vendor filter is applied on this climb.
			while ( entity != highest )
			{
				entity = entity.parent();
				String icAlias = entityDataManager.generateICAlias(entity);
				String entityAlias = entityDataManager.generateEntityAlias(entity);
				ed.addFromTable( icAlias , "wmn_instance_context" );
				ed.andWhere( icAlias+".context_id = "+_contextId );
				ed.andWhere( icAlias+".entity_id = "+entity.entityId() );
				blockLucentCellZero(ed,entity,icAlias);

				if ( ! entityTables.contains( entityAlias ) )
				{
					entityTables.add( entityAlias );
				}
				EntityData e = entityDataManager.getEntityData( entity );
				if ( e != null )
				{
					Iterator it = e.getEntityTables().iterator();
					while ( it.hasNext() )
					{
						EntityTable tbl = (EntityTable)it.next();
                        
                        String entityTableName = tbl.getTableName();
                        if ( "wmn_instance_context".equals(entityTableName))
                        {
                            // this table was added to the query a few lines above
                            continue;
                        }
                        
						String entityTableAlias = tbl.getTableAlias();
						ed.addFromTable( entityTableAlias , entityTableName );
						ed.andWhere( entityTableAlias+".instance_id = "+icAlias+".instance_id" );
					}
					
				}
				ed.andWhere( icAlias+".instance_id = "+lastAlias+".parentinstance_id" );
				lastEntity = entity;
				lastAlias = icAlias;
			}
		}

		Iterator it = entityDataManager.getFields().iterator();
		while ( it.hasNext() )
		{
			NamedExpression n = (NamedExpression)it.next();
            if ( (n instanceof VendorNamedExpression ) )
            {
                // Vendor fields read vendor_id from the alias of their entity; other fields use
                // their expression unchanged.
                ed.addSelection(n.getName(), entityDataManager.generateICAlias(n.getEntity())+".vendor_id");
            }
            else
            {
                ed.addSelection( n.getName() , n.getExpression() );
            }
		}
		ss.addFrom( ed.getName() , ed.getStatement() , true );
		ss.andWhere( ed.getName()+".from_instance_id = TimeScope.instance_id" );
	}

	/**
	 * Registers grouping fields with the entity-data manager before the queries are built.
	 * Instance fields and fields without a parent name are skipped. Vendor fields are added as
	 * fields outside hierarchy mode and as named expressions in it. Other grouping fields resolve
	 * and cache their WmField, then follow the same rule. Secondary fields are always added as
	 * named expressions.
	 */
	public void addKeysToEntityData( EntityDataManager dm , boolean onBranch ) throws Exception
	{
		Iterator it = _groupingData.getAllFields().iterator();
		while ( it.hasNext() )
		{
			NamedExpression key = (NamedExpression)it.next();
			if ( key instanceof InstanceNamedExpression )
			{
			}
			else
			{
				if ( key.getParentName().length() < 1 ) continue;
				if ( key instanceof VendorNamedExpression )
				{
					VendorNamedExpression vnd = (VendorNamedExpression)key;
					if ( ! _dictionary.getHierarchyMode() )
					{
						dm.addField( vnd.getEntity() , vnd.getField() , key.getName() );
					}
					else
					{
						dm.addNamedExpression(vnd);
					}
				}
				else
				{
					GroupingNamedExpression grp = (GroupingNamedExpression)key;
                    
                    
                    if ( ! (key instanceof SecondaryGroupingNamedExpression) )
                    {
                        WmEntity e = grp.getEntity();
                        String fieldName = key.getExpression();
                        WmField f = grp.getField();
                        // The field is resolved once by name and stored on the expression, so
                        // later calls reuse it.
                        if ( f == null )
                        {
                            f = _dictionary.findField( e , fieldName );
                            grp.setField( f );
                        }
                        if ( ! _dictionary.getHierarchyMode() )
                        {
                            dm.addField( e , f , key.getName() );
                            continue;
                        }
                    }
					dm.addNamedExpression(grp);
				}
			}
		}
	}
	
	private void blockLucentCellZero( SelectStatement ss , WmEntity e , String icAlias )
	{		
		// Only an entity named exactly Cell whose parent is named exactly ECP gets the predicate
		// that excludes LocalKey '0'.
		if ( e.entityName().equals("Cell") && e.parent() != null &&
				e.parent().entityName().equals("ECP") )
			ss.andWhere( icAlias+".LocalKey != '0'" );	
			
	}

	public WmExpDictionary getDictionary() {
		return _dictionary;
	}

    /**
     * @return the multipleTables
     */
    public boolean hasMultipleTrafficTables() {
        return multipleTables;
    }

    /**
     * @param multipleTables the multipleTables to set
     */
    public void setMultipleTrafficTables(boolean multipleTables) {
        // getEntityRollupDriver and addNCEntityKeys both read this flag, so it has to be set
        // before they run.
        this.multipleTables = multipleTables;
    }

     /**
      * Replaces the key's name in place: the text up to and including the first underscore is
      * kept, and the rest goes through the dictionary's field-name alias. Example: "a_b_c" keeps
      * "a_" and aliases "b_c". With no underscore, indexOf gives -1, the kept prefix is empty and
      * the whole name is aliased.
      */
     private void getKeynameAlias( NamedExpression key )
    {
        String keyName = key.getName();

        _logger.info("Field Name is: " + keyName);
        
        int fieldstart = keyName.indexOf("_");
        String fieldname = _dictionary.getFieldnameAlias(keyName.substring(fieldstart+1));

        _logger.info("Aliased Field Name is: " + fieldname);

        key.setName(keyName.substring(0,fieldstart+1) + fieldname);
        
    }
    
   
}
