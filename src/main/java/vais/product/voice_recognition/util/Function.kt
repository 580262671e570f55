/*
 * Packs a list of float vectors into native-order float bytes followed by one count byte, and
 * unpacks that layout back into equal-length vectors. toByteArray writes with getBytes, and
 * arrayByteTo2Darray reads with byteToFloat, so both sides share the byte order. Vectors are
 * compared by cosine similarity, and ItemVector lists are sized by their byte length.
 */
package vais.product.voice_recognition.util

import android.util.Log
import vais.product.voice_recognition.model.ItemVector
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

// The last byte holds the number of vectors; the bytes before it are the packed floats.
fun arrayByteTo2Darray(value:ByteArray):Array<FloatArray>?{
    return try{
        // An empty input makes last() throw, so the function returns null.
        val numberVector = value.last()
        val vector1D =(byteToFloat(value.copyOfRange(0,value.size-1)))!!
        Log.d("kiemtra",vector1D.size.toString())
        val vector2D = ArrayList<FloatArray>()
        for (i in 0 until numberVector){
            // Each slice holds size/count floats, and leftover floats are dropped. For example, 5
            // floats with a count of 2 give two slices of 2 floats each.
            vector2D.add(vector1D.copyOfRange(i*(vector1D.size/numberVector),(i+1)*(vector1D.size/numberVector)))
        }
        vector2D.toTypedArray()
    }catch (ex:Exception){
        null
    }
}
fun toByteArray(nmbs:Array<FloatArray>):ByteArray?{
    try{
        // The buffer is sized from the first row only. An empty array throws here, and a longer
        // later row overflows the buffer; both cases return null.
        var data=ByteArray(nmbs.size*nmbs[0].size*4)
        var index = 0
        for(i in nmbs){
            for (j in i){
                val arr =getBytes(j)
                for (k in 0..arr.size-1){
                    data[index++]=arr[k]
                }
            }
        }
        val bytefinal=ByteArray(data.size+1)
        val returndata=data.copyOf(data.size)
        // toByte keeps only the low 8 bits of the vector count.
        return returndata+nmbs.size.toByte()
    }catch (ex:Exception){
        Log.d("vaisdebug", ex.toString())
        return null
    }
}
fun byteToFloat(input:ByteArray):FloatArray?{
    try{
        val ret = FloatArray(input.size/4)
        var x:Int
        x = 0
        while (x<input.size) {
            // Fewer than 4 remaining bytes make wrap throw, so the function returns null.
            var tmp=ByteBuffer.wrap(input,x,4).order(ByteOrder.nativeOrder()).float
            ret[x/4] = tmp
            x+=4
        }
        return ret
    }catch (ex:Exception){
        return null
    }
}
fun FloatArray.norm():Double{
    var sum = 0.0
    val len = this.size - 1
    if (len>=0){
        for(x in 0..len){
            sum += this[x] * this[x]
        }
    }
    return  sqrt(sum)
}

fun FloatArray.dot(other:FloatArray):Double{
    var sum = 0.0
    val len = this.size - 1
    if (len >= 0){
        for(x in 0..len){
            // other must be at least as long as this, or indexing throws.
            sum += this[x]*other[x]
        }
    }
    return sum
}
fun calResultVerify(a:FloatArray, b:FloatArray):Double{
    // A zero vector gives 0/0, which is NaN.
    return a.dot(b) / (a.norm()*b.norm())
}

fun getBytes(floatdata:Float):ByteArray{
    val buffer: ByteBuffer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
    buffer.putFloat(floatdata)
    return buffer.array()
}
fun countByte(array:ArrayList<ItemVector>):Int{
    var byteLength = 0
    for(item in array){
        byteLength += item.vector!!.size*4
    }
    return byteLength
}
fun countByteFloatArray(array:FloatArray):Int{
    return array.size*4
}
fun getNumberVector(array:ArrayList<ItemVector>):Int{
    // Past 2750 bytes the list counts as one vector; otherwise each item counts.
    val val2750 =countByte(array) > 2750
    return if (val2750){
        1}else array.size
}
