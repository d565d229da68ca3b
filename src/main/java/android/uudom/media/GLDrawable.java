/*
 * Holds the vertex and texture-coordinate buffers, their byte strides, the first vertex and the
 * vertex count that a sprite passes to its GL program for one draw. gen builds each prefab by
 * chaining texCoord, then per, then vertex on a new instance. per must come before vertex whenever
 * vertex is left to derive its stride or count, because both defaults are computed from the
 * coordinates per vertex. The array overloads reject null or empty input and wrap the array with
 * GlUtil.createFloatBuffer, while the buffer overloads store the given buffer as it is.
 */
package android.uudom.media;

import java.nio.FloatBuffer;

public class GLDrawable {
	private static final int SIZEOF_FLOAT = 4;

	/**
	 * Byte stride of one interleaved X, Y, Z, U, V vertex: 5 floats of 4 bytes each, so 20 bytes.
	 */
	private static final int H264_TRIANGLE_VERTICES_DATA_STRIDE = 5 * SIZEOF_FLOAT;
	private static final float TRIANGLE_COORDS[] = { 0.0f, 0.57735026f, -0.5f,
			-0.28867513f, 0.5f, -0.28867513f };
	private static final float TRIANGLE_TEX_COORDS[] = { 0.5f, 0.0f, 0.0f,
			1.0f, 1.0f, 1.0f };
	private static final float RECTANGLE_COORDS[] = { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f };
	private static final float RECTANGLE_TEX_COORDS[] = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	private static final float FULL_RECTANGLE_COORDS[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	private static final float FULL_RECTANGLE_TEX_COORDS[] = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * Four interleaved vertices spanning -1 to 1 on X and Y at Z 0, each followed by its own U, V
	 * pair.
	 */
	private static final float H264_TRIANGLE_VERTICES_DATA[] = {
			// X, Y, Z, U, V
			-1.0f, -1.0f, 0.0f, 0.f, 0.f, 1.0f, -1.0f, 0.0f, 1.f, 0.f, -1.0f,
			1.0f, 0.0f, 0.f, 1.f, 1.0f, 1.0f, 0.0f, 1.f, 1.f, };

	public static enum Prefab {
		TRIANGLE,
		RECTANGLE,
		FULL_RECTANGLE,
		H264
	}
	
	/**
	 * Returns a generated shape.
	 * 
	 * @param shape
	 *            One of the prefab shapes.
	 * @return Newly instantiated GLDrawable object.
	 */
	public static GLDrawable gen(Prefab shape) {
		GLDrawable drawable = null;
		switch (shape) {
		case TRIANGLE:
			drawable = new GLDrawable(shape)
					.texCoord(TRIANGLE_TEX_COORDS)
					.per(2)
					.vertex(TRIANGLE_COORDS);
			break;
		case RECTANGLE:
			drawable = new GLDrawable(shape).texCoord(RECTANGLE_TEX_COORDS).per(2).vertex(RECTANGLE_COORDS);
			break;
		case FULL_RECTANGLE:
			drawable = new GLDrawable(shape).texCoord(FULL_RECTANGLE_TEX_COORDS).per(2).vertex(FULL_RECTANGLE_COORDS);
			break;
		case H264:
			// Texture coordinates are read from this interleaved array, starting at U, with a
			// 20-byte stride, and positions use 3 floats per vertex with count 4 given explicitly,
			// because limit()/per would give 20/3 = 6.
			FloatBuffer h264TexCoords = GlUtil.createFloatBuffer(H264_TRIANGLE_VERTICES_DATA);
			h264TexCoords.position(3);
			drawable = new GLDrawable(shape).texCoord(h264TexCoords.slice(), H264_TRIANGLE_VERTICES_DATA_STRIDE)
					.per(3).vertex(H264_TRIANGLE_VERTICES_DATA, 4, H264_TRIANGLE_VERTICES_DATA_STRIDE);
			break;
		default:
			// A null shape never gets here, because switching on a null enum throws
			// NullPointerException at the switch itself.
			throw new RuntimeException("Unknown shape " + shape);
		}

		return drawable;
	}

	private Prefab mPrefab;
	private FloatBuffer mVertexArray;
	private int mFirstVertex;
	private int mVertexCount;
	private int mCoordsPerVertex;
	private int mVertexStride;
	private FloatBuffer mTexCoordArray;
	private int mTexCoordStride;

	/**
	 * Package-private, so code outside this package gets instances only through gen.
	 */
	GLDrawable(Prefab shape) {
		mPrefab = shape;
	}

	public GLDrawable texCoord(float[] texCoordArr){
		return texCoord(texCoordArr, -1);
	}
	
	public GLDrawable texCoord(float[] texCoordArr, int texCoordStride){
		if (texCoordArr == null || texCoordArr.length == 0)
			throw new IllegalArgumentException("No such texCoordArr!");

		return texCoord(GlUtil.createFloatBuffer(texCoordArr),
				texCoordStride);
	}
	
	public GLDrawable texCoord(FloatBuffer texCoordArr){
		return texCoord(texCoordArr, -1);
	}
	
	public GLDrawable texCoord(FloatBuffer texCoordArr, int texCoordStride){
		mTexCoordArray = texCoordArr;
		// A zero or negative stride means tightly packed 2-float coordinates, which gives 8 bytes.
		if (texCoordStride <= 0) {
			mTexCoordStride = 2 * SIZEOF_FLOAT;
		} else {
			mTexCoordStride = texCoordStride;
		}
		
		return this;
	}
	
	public GLDrawable per(int coordsPerVertex){
		if (coordsPerVertex <= 0)
			throw new IllegalArgumentException("No such coordsPerVertex(should > 0)!");

		mCoordsPerVertex = coordsPerVertex;
		return this;
	}
	
	/**
	 * Derives both stride and count from per: per 2 with a buffer limit of 8 gives a stride of 8
	 * bytes and 4 vertices.
	 */
	public GLDrawable vertex(float[] vertexCoords){
		return vertex(vertexCoords, 0, -1, -1);
	}
	
	public GLDrawable vertex(float[] vertexCoords, int count, int stride){
		return vertex(vertexCoords, 0, count, stride);
	}
	
	public GLDrawable vertex(float[] vertexCoords, int first, int count, int stride){
		if (vertexCoords == null || vertexCoords.length == 0)
			throw new IllegalArgumentException("No such vertexCoords!");
		
		return vertex(GlUtil.createFloatBuffer(vertexCoords), first, count, stride);
	}
	
	public GLDrawable vertex(FloatBuffer vertexCoordsBuff){
		return vertex(vertexCoordsBuff, 0, -1, -1);		
	}
	
	public GLDrawable vertex(FloatBuffer vertexCoordsBuff, int count, int stride){
		return vertex(vertexCoordsBuff, 0, count, stride);
	}
	
	/**
	 * Stride is in bytes and count is in vertices. Zero or less for either selects the per-based
	 * default, and that throws if per has not been set.
	 */
	public GLDrawable vertex(FloatBuffer vertexCoordsBuff, int first, int count, int stride){
		mVertexArray = vertexCoordsBuff;
		mFirstVertex = first;
		if(stride <= 0){
			if (mCoordsPerVertex <= 0)
				throw new IllegalArgumentException("Set stride > 0 or call per() first!");

			mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
		}else{
			mVertexStride = stride;			
		}
		
		if(count <= 0){
			if (mCoordsPerVertex <= 0)
				throw new IllegalArgumentException("Set count > 0 or call per() first!");

			// The whole limit is divided, without subtracting first, and integer division drops a
			// partial vertex: limit 8 with per 2 gives 4, and limit 7 with per 2 gives 3.
			mVertexCount = mVertexArray.limit() / mCoordsPerVertex;
		}else{
			mVertexCount = count;
		}
		
		return this;
	}
	
	public FloatBuffer getVertexArray() {
		return mVertexArray;
	}

	public FloatBuffer getTexCoordArray() {
		return mTexCoordArray;
	}

	public int getFirstVertex() {
		return mFirstVertex;
	}

	public int getVertexCount() {
		return mVertexCount;
	}

	public int getVertexStride() {
		return mVertexStride;
	}

	public int getTexCoordStride() {
		return mTexCoordStride;
	}

	public int getCoordsPerVertex() {
		return mCoordsPerVertex;
	}

	@Override
	public String toString() {
		// mPrefab is null only when the package-private constructor was given null.
		return mPrefab != null ? ("[GLDrawable: " + mPrefab + "]") : "[GLDrawable: ...]";
	}
}
