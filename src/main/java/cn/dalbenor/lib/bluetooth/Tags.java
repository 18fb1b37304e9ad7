/*
 * Keeps Tag objects in a concurrent map keyed by MAC string. Tags can be looked up by MAC or by
 * position, filtered or bulk-removed by connection status, and created on first lookup when
 * missing.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class Tags
{
    volatile ConcurrentHashMap<String, Tag> _tags = new ConcurrentHashMap<String, Tag>();

    public void add_or_update(Tag t){
        _tags.put(t._mac, t);
    }
    public Tag remove(String mac){
        return _tags.remove(mac);
    }
    public void clear() { _tags.clear(); }
    public Tag get(String mac){
        // ConcurrentHashMap throws on a null key, so a null MAC returns null instead.
        if(mac != null) {
            return _tags.get(mac);
        }

        return null;
    }
    public int size(){ return _tags.size(); }
    /**
     * Positions follow the map's iteration order, which getIndex also counts in. If a, b and c
     * iterate in that order, index 2 advances the iterator three times and returns c.
     */
    public Tag get(int index){
        if(index < 0 || index >= _tags.size())
            return null;

        Collection<Tag> c = _tags.values();
        Iterator itr = c.iterator();
        Tag tag = (Tag)itr.next();
        for(int i=0;i<index;++i)
            tag = (Tag)itr.next();
        return tag;
    }

    public Tag get_createNewInstanceIfNotExist(String mac){
        Tag tag = get(mac);
        if(tag == null){
            tag = new Tag(mac);
            _tags.put(mac, tag);
        }
        return tag;
    }
    public int count(){
        return _tags.size();
    }
    public boolean contains(String mac){
        return _tags.containsKey(mac);
    }
    /**
     * Returns -1 when no stored tag's MAC equals the argument.
     */
    public int getIndex(String mac){
        int i=0;
        for(Tag tag: _tags.values()){
            if(Objects.equals(tag._mac, mac))
                return i;
            ++i;
        }

        return -1;
    }
    public List<Tag> getTags(TagConnectStatus status){
        List<Tag> tags = new ArrayList<Tag>();
        for(Tag tag : _tags.values()){
            if(tag.getConnectStatus() == status)
                tags.add(tag);
        }
        return tags;
    }
    public List<Tag> getAll(){
        // A new list is returned, so callers can change it without touching the map.
        return new ArrayList<Tag>(_tags.values());
    }
    public void removeTags(TagConnectStatus status){
        // Removing through the values iterator deletes the entry from the backing map.
        Iterator<Tag> itr = _tags.values().iterator();
        while(itr.hasNext()){
            if(itr.next().getConnectStatus() == status)
                itr.remove();
        }
    }
}
