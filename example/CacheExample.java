/*
 * Exercises both cache helpers once from a main method. A memcached value is set, read and
 * deleted, then Redis strings, lists, hashes and sets are written and read back, with each result
 * printed. The clients are shut down at the end.
 */
import java.util.HashMap;
import java.util.Map;

import com.dalvidor.component.cache.MemcachedUtil;
import com.dalvidor.component.cache.RedisUtil;

/**
 * A caller of the library: stores values with MemcachedUtil and RedisUtil and prints what comes
 * back.
 */
public class CacheExample {

    public static void main(String[] args) {
        System.out.println("memcached set: " + MemcachedUtil.set("example:key", "hello memcached"));
        System.out.println("memcached get: " + MemcachedUtil.get("example:key"));
        System.out.println("memcached delete: " + MemcachedUtil.delete("example:key"));

        System.out.println("redis set: " + RedisUtil.set("example:string", "hello redis"));
        System.out.println("redis get: " + RedisUtil.get("example:string"));
        // The tests expect popStack to return items in push order, so this prints the item just
        // pushed.
        System.out.println("redis push: " + RedisUtil.pushStack("example:list", "list item"));
        System.out.println("redis pop: " + RedisUtil.popStack("example:list"));
        Map<String, String> map = new HashMap<String, String>();
        map.put("field", "hash value");
        RedisUtil.setMap("example:hash", map);
        System.out.println("redis hash: " + RedisUtil.getMap("example:hash"));
        RedisUtil.sAdd("example:set", "set member");
        System.out.println("redis set members: " + RedisUtil.sMembers("example:set"));

        // Both helpers keep shared clients, so they are closed only after the last call; per
        // MemcachedUtilTest, calls fail after closeClient until buildClient runs.
        MemcachedUtil.closeClient();
        RedisUtil.destroy();
    }
}
