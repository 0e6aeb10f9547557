/*
 * Wraps OpenGL ES 3.0 calls that build shader programs, textures, vertex buffers and offscreen
 * framebuffers. program compiles both stages, pins the named attributes to the fixed A_* slots
 * before linking, then records every active uniform into a Prog whose parallel arrays a caller can
 * walk with set and comps. gen and params act on whatever texture is bound to GL_TEXTURE_2D, so
 * each caller binds the new id first. Every method issues GL calls and needs a GL context current
 * on the calling thread.
 */
package ir.gardetor.app;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** OpenGL ES 3.0 plumbing shared by the renderer: GLSL programs, textures, buffers. */
final class Gl3 {
  private Gl3() {}

  // Fixed attribute locations shared by every program (so bindAttribLocation lines up).
  static final int A_POS = 0, A_NOR = 1, A_UV = 2, A_COL = 3, A_INST = 4, A_ICOL = 8, A_RISE = 9;
  /**
   * Indexed by attribute location: instanceMatrix at 4 is a mat4, which takes locations 4 through
   * 7, so those slots stay null and instanceColor lands at 8 and rbRise at 9, matching A_ICOL and
   * A_RISE.
   */
  private static final String[] ATTRS = {
      "position", "normal", "uv", "color", "instanceMatrix", null, null, null, "instanceColor",
      "rbRise"
  };

  /**
   * Uniform table of one linked program: names, types, sizes, locs and units are parallel arrays
   * indexed by active-uniform index.
   */
  static final class Prog {
    final int id;
    final String[] names;
    final int[] types, sizes, locs, units; // unit = texture unit for sampler uniforms, else -1
    int stamp = -1;
    Prog(int id, String[] names, int[] types, int[] sizes, int[] locs, int[] units) {
      this.id = id;
      this.names = names;
      this.types = types;
      this.sizes = sizes;
      this.locs = locs;
      this.units = units;
    }
  }

  /** Compile + link a program, enumerate its uniforms, assign texture units. */
  static Prog program(String vs, String fs) {
    int v = shader(GLES30.GL_VERTEX_SHADER, vs);
    int f = shader(GLES30.GL_FRAGMENT_SHADER, fs);
    int p = GLES30.glCreateProgram();
    GLES30.glAttachShader(p, v);
    GLES30.glAttachShader(p, f);
    // Attribute bindings only take effect at link time, so they must come before glLinkProgram;
    // null slots bind nothing.
    for (int i = 0; i < ATTRS.length; i++)
      if (ATTRS[i] != null) GLES30.glBindAttribLocation(p, i, ATTRS[i]);
    GLES30.glLinkProgram(p);
    // Deleting attached shaders only marks them; GL frees them once the program is deleted, so the
    // link above is unaffected.
    GLES30.glDeleteShader(v);
    GLES30.glDeleteShader(f);
    int[] st = new int[1];
    GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, st, 0);
    if (st[0] == 0) throw new RuntimeException("link: " + GLES30.glGetProgramInfoLog(p));

    int[] count = new int[1], lenArr = new int[1], typeArr = new int[1];
    GLES30.glGetProgramiv(p, GLES30.GL_ACTIVE_UNIFORMS, count, 0);
    int N = count[0];
    String[] names = new String[N];
    int[] ts = new int[N], sz = new int[N], lc = new int[N], unit = new int[N];
    // glUniform1i writes to the program in use, so p must be current before sampler units are
    // assigned; p stays bound on return.
    GLES30.glUseProgram(p);
    int nextUnit = 0;
    for (int i = 0; i < N; i++) {
      names[i] = GLES30.glGetActiveUniform(p, i, lenArr, 0, typeArr, 0);
      ts[i] = typeArr[0];
      // For an array uniform this is its element count, for example 8 for a vec4 array of 8, and
      // it is what set later receives as len.
      sz[i] = lenArr[0];
      lc[i] = GLES30.glGetUniformLocation(p, names[i]);
      unit[i] = -1;
      // Only GL_SAMPLER_2D uniforms get a unit, counted in enumeration order: the first sampler
      // gets unit 0, the next 1. Other types keep -1.
      if (typeArr[0] == GLES30.GL_SAMPLER_2D) {
        unit[i] = nextUnit;
        GLES30.glUniform1i(lc[i], nextUnit);
        nextUnit++;
      }
    }
    return new Prog(p, names, ts, sz, lc, unit);
  }

  private static int shader(int type, String src) {
    int s = GLES30.glCreateShader(type);
    GLES30.glShaderSource(s, src);
    GLES30.glCompileShader(s);
    int[] st = new int[1];
    GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, st, 0);
    if (st[0] == 0) throw new RuntimeException("compile: " + GLES30.glGetShaderInfoLog(s));
    return s;
  }

  /** Upload a uniform by type/len. Samplers need no data here (set at link time as a unit). */
  static void set(int type, int loc, int len, float[] d) {
    // d must hold len times the type's component count, for example 32 floats for a mat4 with len
    // 2. Int and bool read only d[0] and ignore len; any other type, samplers included, does
    // nothing.
    switch (type) {
      case GLES30.GL_FLOAT -> GLES30.glUniform1fv(loc, len, d, 0);
      case GLES30.GL_FLOAT_VEC2 -> GLES30.glUniform2fv(loc, len, d, 0);
      case GLES30.GL_FLOAT_VEC3 -> GLES30.glUniform3fv(loc, len, d, 0);
      case GLES30.GL_FLOAT_VEC4 -> GLES30.glUniform4fv(loc, len, d, 0);
      case GLES30.GL_INT, GLES30.GL_BOOL -> GLES30.glUniform1i(loc, (int) d[0]);
      // transpose is false, so matrix data is read column-major.
      case GLES30.GL_FLOAT_MAT4 -> GLES30.glUniformMatrix4fv(loc, len, false, d, 0);
      case GLES30.GL_FLOAT_MAT3 -> GLES30.glUniformMatrix3fv(loc, len, false, d, 0);
      default -> {}
    }
  }

  static final class Tex {
    int id;
    Tex(int id) {
      this.id = id;
    }
  }

  /** Upload RGBA pixels as a mipmapped GL texture. */
  static int texture(ByteBuffer rgba, int w, int h, boolean repeat) {
    int id = gen();
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id);
    // Rows are read tightly packed; this pixel-store setting stays in effect for later uploads
    // too.
    GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, w, h, 0,
        GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, rgba);
    // Mipmaps are built before the trilinear min filter is set; without them that filter would
    // leave the texture incomplete.
    GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
    int wrap = repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE;
    params(wrap, GLES30.GL_LINEAR_MIPMAP_LINEAR, GLES30.GL_LINEAR);
    return id;
  }

  /** Upload raw RGBA pixels with nearest filtering, no mipmaps. */
  static int rawTexture(ByteBuffer rgba, int w, int h) {
    int id = gen();
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id);
    GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, w, h, 0,
        GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, rgba);
    params(GLES30.GL_CLAMP_TO_EDGE, GLES30.GL_NEAREST, GLES30.GL_NEAREST);
    return id;
  }

  private static int gen() {
    int[] h = new int[1];
    GLES30.glGenTextures(1, h, 0);
    return h[0];
  }

  private static void params(int wrap, int min, int mag) {
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, wrap);
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, wrap);
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, min);
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, mag);
  }

  /** Create + upload a GL buffer (target = ARRAY_BUFFER / ELEMENT_ARRAY_BUFFER). */
  static int buffer(int target, Buffer data, int bytes, int usage) {
    int[] h = new int[1];
    GLES30.glGenBuffers(1, h, 0);
    GLES30.glBindBuffer(target, h[0]);
    // bytes is the size passed to GL, so data needs at least that many bytes remaining. The buffer
    // stays bound to target afterwards.
    GLES30.glBufferData(target, bytes, data, usage);
    return h[0];
  }

  static FloatBuffer floats(float[] a) {
    // GL reads the memory directly, so the buffer is direct and in native byte order; position is
    // reset to 0 so reading starts at the first float.
    FloatBuffer b = ByteBuffer.allocateDirect(a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    b.put(a).position(0);
    return b;
  }

  static final int STATIC = GLES30.GL_STATIC_DRAW, DYNAMIC = GLES30.GL_DYNAMIC_DRAW;

  /** Float component count of a GLSL type (for vertex attribute strides). */
  static int comps(int type) {
    // Types not listed, such as GL_FLOAT or integer types, count as 1.
    return switch (type) {
      case GLES30.GL_FLOAT_VEC2 -> 2;
      case GLES30.GL_FLOAT_VEC3 -> 3;
      case GLES30.GL_FLOAT_VEC4 -> 4;
      case GLES30.GL_FLOAT_MAT3 -> 9;
      case GLES30.GL_FLOAT_MAT4 -> 16;
      default -> 1;
    };
  }

  /** Offscreen color target with an optional depth renderbuffer. */
  static final class Rt {
    /**
     * One Tex object lives as long as the target; resize and free only swap its id, so anyone
     * holding tex sees the current texture.
     */
    final Tex tex = new Tex(0);
    int fb, depth, w, h;

    void resize(int width, int height, boolean withDepth, boolean nearest) {
      // Releases old handles first. On the first call every id is 0, so nothing is deleted.
      free();
      // Zero or negative sizes are clamped, for example a width of 0 becomes 1.
      w = Math.max(1, width);
      h = Math.max(1, height);
      int[] a = new int[1];
      tex.id = gen();
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex.id);
      // Null data allocates storage of w by h without uploading pixels.
      GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, w, h, 0,
          GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
      int f = nearest ? GLES30.GL_NEAREST : GLES30.GL_LINEAR;
      params(GLES30.GL_CLAMP_TO_EDGE, f, f);

      GLES30.glGenFramebuffers(1, a, 0);
      fb = a[0];
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb);
      GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
          GLES30.GL_TEXTURE_2D, tex.id, 0);
      if (withDepth) {
        GLES30.glGenRenderbuffers(1, a, 0);
        depth = a[0];
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, depth);
        GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, w, h);
        GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
            GLES30.GL_RENDERBUFFER, depth);
      }
      // Returns to the default framebuffer, so drawing goes there until bind is called.
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    void bind() {
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb);
      // The viewport is not stored with the framebuffer, so bind resets it to this target's size.
      GLES30.glViewport(0, 0, w, h);
    }

    void free() {
      if (fb != 0) GLES30.glDeleteFramebuffers(1, new int[] {fb}, 0);
      if (tex.id != 0) GLES30.glDeleteTextures(1, new int[] {tex.id}, 0);
      if (depth != 0) GLES30.glDeleteRenderbuffers(1, new int[] {depth}, 0);
      // Zeroing the ids keeps a second free or a later resize from deleting the same handles
      // again.
      tex.id = 0;
      depth = 0;
      fb = 0;
    }
  }
}
