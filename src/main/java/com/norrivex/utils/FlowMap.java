package com.norrivex.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Ordered map kept as two parallel lists: a key and its value share an index, and duplicate keys
 * are allowed.
 */
public class FlowMap implements Serializable{
	
	private ArrayList keys = null;
	private ArrayList values = null;
		
	
	public FlowMap(){
		keys = new ArrayList();
		values = new ArrayList();
	}
	
	public FlowMap(int initialSize){
		keys = new ArrayList(initialSize);
		values = new ArrayList(initialSize);
	}
	
	/**
	 * Returns the live list; changing it alone breaks the key/value pairing.
	 */
	public ArrayList getKeys(){
		return keys;
	}
	
	public ArrayList getValues(){
		return values;
	}
	
	/**
	 * Add into the FlowMap at the index position
	 * @param index
	 * @param key
	 * @param value
	 */
	public void add(int index, Object key, Object value){
		// Both lists shift from index. index must be 0 to size or add throws
		// IndexOutOfBoundsException.
		this.keys.add(index, key);
		this.values.add(index, value);
	}
	
	/**
	 * Add into the FlowMap a simple value 
	 * @param key
	 * @param value
	 */
	public void add(Object key, Object value){
		this.keys.add(key);
		this.values.add(value);
	}
	
	public Collection entrySet(){

   		ArrayList entrySet = new ArrayList();
   				
		for (int i=0;i<keys.size();i++){	
		
   			Object objV =  this.values.get(i);
   			Object objK =  this.keys.get(i);
   			
   			FlowMapEntry entry = new FlowMapEntry(objK, objV);
   					
   			entrySet.add(entry);
   		
   		}

   		// Returns null, not an empty collection, when the map is empty.
   		if (entrySet.size() == 0){
   			entrySet = null;
   		}
   		
   		return entrySet;
   		
    }
    
    public void clear(){
    	 keys.clear();
    	 values.clear();
    }

	public Iterator iterator(){
		return values.iterator();
	}
		
	/**
	 * Remove an element from the keys and values arraylists
	 * @param index the int index to remove from the two arraylists
	 */
	public void remove(int index){
		keys.remove(index);
		values.remove(index);
	}
	
	/**
	 * Remove a value and its key from the keys and values arraylists
	 * @param obj the value to remove
	 */
    public void remove(Object obj){
    	// Matches by value and removes only the first occurrence. remove(5) picks the index
    	// overload; pass a boxed Integer to remove by value.
    	int pos = this.values.indexOf(obj);
    	
    	if (pos > -1){
    		keys.remove(pos);
    		values.remove(pos);
    	}
    }
    
    public boolean containsValue(Object obj){
    	
   		return values.contains(obj);    			
    }

    public boolean containsKey(Object obj){
    	
   		return keys.contains(obj);    			
    }

    public boolean isEmpty(){
        return keys.isEmpty();
    }
 	
 	public FlowMapEntry get(Object key){
 		
 		// The first matching key wins when keys repeat.
 		int pos = keys.indexOf(key);
 		
 		if (pos > -1){
	 		Object objV =  this.values.get(pos);
   			Object objK =  this.keys.get(pos);
	 		
	 		FlowMapEntry entry = new FlowMapEntry(objK, objV);
	 		
	 		return entry;
 		}else{
 			return null;
 		}
    		
 	}
 	
 	public FlowMapEntry get(int index) throws IndexOutOfBoundsException{
 		Object objV =  this.values.get(index);
 		Object objK =  this.keys.get(index);
 		
 		FlowMapEntry entry = new FlowMapEntry(objK, objV);

 		return entry;
    		
 	}
 	
 	public int size(){
 		return keys.size();
 	}
 	
	/**
	 * One key/value pair of the map, as entrySet() and get() hand it out.
	 */
	public static class FlowMapEntry implements Map.Entry, Serializable {
		private Object key;
		private Object value;

		public FlowMapEntry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public Object setValue(Object value) {
			Object old = this.value;
			this.value = value;
			return old;
		}
	}
}
