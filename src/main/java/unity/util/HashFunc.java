package unity.util;

import java.math.BigDecimal;

public class HashFunc {

  /**
   * The result is in [0, tableSize). A null key gives 0, and surrounding whitespace is trimmed, so
   * " a" and "a" collide. Overflow wraps, and the sign fix below corrects it.
   */
  public static int hash( String key, int tableSize ) {
    if (key == null) return(0);
    int hashVal = 0;

    key = key.trim();

    for( int i = 0; i < key.length( ); i++ ) {
      hashVal = 37 * hashVal + key.charAt( i );
    }

    hashVal %= tableSize;
    if( hashVal < 0 )
      hashVal += tableSize;

    return hashVal;
  }

  /**
   * Each key's value is XORed in. Integer, Long and BigDecimal parts keep the sign of the value,
   * and BigDecimal is truncated to an int first; the result is in [0, tableSize).
   */
  public static int hash( Object[] keys, int tableSize ) {
    int hashVal = 0;
    int i;
    for (i=0; i < keys.length; i++) {
      Object key = keys[i];
      int keyHash;
      if (key==null) keyHash = 0;
      else if (key instanceof Integer) keyHash=((Integer)(key)).intValue() % tableSize;
      else if (key instanceof Long) keyHash=(int)(((Long)key).longValue() % tableSize);
      else if (key instanceof BigDecimal) keyHash=((BigDecimal)key).intValue() % tableSize;
      else if (key instanceof String) keyHash=hash((String)key, tableSize);
      else keyHash=hash(key.toString(), tableSize);
      hashVal ^= keyHash;
    }
    return Math.abs(hashVal % tableSize);
  }


  /**
   * A negative key gives the bucket of its absolute value, so the result is in [0, tableSize).
   */
  public static int hash( int key, int tableSize ) {
    return Math.abs(key % tableSize);
  }

  /**
   * Returns the smallest odd prime that is at least n. Even n is bumped first, so 2 gives 3.
   */
  public static int nextPrime( int n ) {
    if( n % 2 == 0 )
      n++;

    for( ; !isPrime( n ); n += 2 )
      ;

    return n;
  }

  /**
   * Trial division by odd numbers up to the square root of n.
   */
  public static boolean isPrime( int n ) {
    if( n == 2 || n == 3 )
      return true;

    if( n == 1 || n % 2 == 0 )
      return false;

    for( int i = 3; i * i <= n; i += 2 )
      if( n % i == 0 )
        return false;

    return true;
  }

}
