/*
 * Loads a packaged 3D scene from app assets and turns it into OpenGL ES 3 objects: vertex arrays,
 * shader programs, textures and materials. The constructor reads a scene file holding a JSON
 * header and colour bytes, plus a shared binary pool of positions, normals, indices and curves. It
 * then builds the materials, the depth programs and one mesh per draw and instance row. Programs
 * and textures are cached in static maps keyed by asset id, so several scenes reuse them;
 * contextLost empties those caches and they refill on next use. Materials point at shared arrays
 * in frame for per-frame and per-object uniforms, so a renderer can write them once.
 */
package ir.gardetor.app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one loaded scene; the GLES30 calls in its constructor and in geo need a GL context current
 * on the calling thread.
 */
final class W3Scene {

    /**
     * Pairs a cached Geo with a material and the sh value of its draw row; model starts as
     * identity, and late is set only for instance rows by the constructor.
     */
    final class Mesh {
        final Geo g;
        Mat mat;
        final int sh;
        final float[] model = identity();
        boolean visible = true;
        boolean late;
        boolean live;
        boolean glassHide;
        int order;
        float z;
        Mesh(Geo g, Mat m, int s) { this.g = g; mat = m; sh = s; }
    }

    /**
     * A program plus one slot per active uniform in p.names; val, tex and src are all indexed by
     * that uniform's position in p.names.
     */
    final class Mat {
        final Gl3.Prog p;
        final float[][] val;
        final Gl3.Tex[] tex;
        /** where each uniform's value comes from: 0 = this material, 1 = frame, 2 = per object */
        final byte[] src;
        final boolean tr;
        final boolean add;
        final boolean dw;
        final int side;
        final String anim;
        /** copy of the material's own emissive value, or null */
        final float[] base;
        /**
         * Each uniform gets exactly one source: samplers take a texture, object-owned names and
         * names the material lacks share a frame array, and the rest get their own flattened copy
         * of the JSON value.
         */
        Mat(Gl3.Prog p, JSONObject u, JSONObject opt) throws IOException, JSONException {
            this.p = p; val = new float[p.names.length][]; tex = new Gl3.Tex[p.names.length];
            src = new byte[p.names.length];
            tr = opt.optInt("tr")==1; add = opt.optInt("add")==1; dw = opt.optInt("dw",1)==1; side = opt.optInt("side"); anim = opt.optString("anim",null);
            for (int i = 0; i < p.names.length; i++) {
                // Strips a trailing "[0]" so an array uniform such as "x[0]" matches the JSON key
                // "x".
                String n = p.names[i]; String base = n.endsWith("[0]") ? n.substring(0, n.length()-3) : n;
                // a frame-owned name stays frame-owned even when the material JSON carries it
                boolean own = !FRAME_OWNED.contains(base) && u.has(base);
                // Samplers the material does not own fall back to a frame texture, which is null
                // for names frameTex does not know.
                if (p.types[i] == GLES30.GL_SAMPLER_2D) { tex[i] = own ? texOf(u.opt(base)) : frameTex(n); continue; }
                // Float count is components times array size; a vec3 array of 2 gives 3 * 2 = 6
                // floats.
                int len = Gl3.comps(p.types[i]) * p.sizes[i];
                // Object-owned names are matched by the full uniform name, not by the stripped
                // base.
                if (OBJECT_OWNED.contains(n)) { src[i] = 2; val[i] = frameVal(n, len); }
                else if (own) { val[i] = new float[len]; flatten(u.opt(base), val[i], 0); }
                else { src[i] = 1; val[i] = frameVal(n, len); }
            }
            // Keeps an unchanging copy of the material's own emissive, so later edits to the live
            // value can be compared or undone against it.
            float[] eE = get("emissive"); base = eE != null ? eE.clone() : null;
        }
        /**
         * Copy sharing program, sources and textures; only material-owned values get their own
         * arrays, frame and per-object values keep pointing at the shared ones.
         */
        private Mat(Mat s) {
            // tex is cloned so setTex on the copy leaves the original's textures alone, while src
            // is shared because it never changes after construction.
            p = s.p; tex = s.tex.clone(); src = s.src; tr = s.tr; add = s.add; dw = s.dw; side = s.side; anim = s.anim; base = s.base;
            val = new float[s.val.length][];
            for (int i = 0; i < val.length; i++)
                val[i] = s.src[i] == 0 && s.val[i] != null ? s.val[i].clone() : s.val[i];
        }
        /**
         * Gives a material whose own values and texture slots can be changed without touching this
         * one.
         */
        Mat copy() { return new Mat(this); }
        /** only material-owned values; frame and per-object values are never returned */
        float[] get(String n) { for (int i=0;i<p.names.length;i++) if (src[i]==0 && val[i] != null && (p.names[i].equals(n)||p.names[i].equals(n+"[0]"))) return val[i]; return null; }
        /**
         * Replaces every sampler with exactly this name; unlike get, it does not also match the
         * "[0]" form.
         */
        void setTex(String n, Gl3.Tex t) { for (int i=0;i<p.names.length;i++) if (p.names[i].equals(n)) tex[i] = t; }
    }

    /** vertex array and index buffer, cached per geometry JSON object */
    static final class Geo { int vao, count, itype, inst; }

    /**
     * Single fallback program shared by all scenes; contextLost resets it.
     */
    private static Gl3.Prog flat;

    private final AssetManager am;
    /**
     * dark is true for every theme except "snow".
     */
    final String theme, size; final boolean dark;
    /**
     * Colour bytes that follow the JSON header, in a direct buffer so GL can read them for
     * uploads.
     */
    final ByteBuffer col;
    final JSONObject gpu, dyn, kit;
    final JSONArray lights; final float BX, BZ;

    /**
     * progIds maps a program index used in the JSON to the asset id of its GLSL file.
     */
    private final JSONArray texs, progIds; final Gl3.Tex env;
    final Mat[] mats;
    final List<Mesh> statics = new ArrayList<>();
    final JSONArray draws;
    final Gl3.Prog depth, depthInst;
    /**
     * Latest end time (start + duration) of any rising vertex in the geometry built so far; a row
     * with start 2 and duration 0.5 raises it to at least 2.5.
     */
    float riseEnd;

    /**
     * Static caches keyed by asset id, shared by all scenes until contextLost.
     */
    private static final HashMap<String, Gl3.Prog> PROGS = new HashMap<>();
    private static final HashMap<String, Gl3.Tex> TEXS = new HashMap<>();
    /** drops the cached programs and textures; they are rebuilt lazily */
    static void contextLost() { PROGS.clear(); TEXS.clear(); flat = null; }
    /** frame uniform values by name, shared by every material that reads them */
    final HashMap<String, float[]> frame = new HashMap<>();
    /**
     * Render targets by name, filled lazily by rt.
     */
    final HashMap<String, Gl3.Rt> rts = new HashMap<>();
    /** uniforms set per frame, never taken from a material */
    private static final HashSet<String> FRAME_OWNED = new HashSet<>(Arrays.asList(
            "fogNear","fogFar","toneMappingExposure",
            "uRes","tScene","uRise","projectionMatrix","viewMatrix",
            "cameraPosition","isOrthographic",
            "ambientLightColor"));
    /** uniforms set per drawn object */
    private static final HashSet<String> OBJECT_OWNED = new HashSet<>(Arrays.asList(
            "modelMatrix","modelViewMatrix","normalMatrix","receiveShadow"));

    /**
     * Order matters: pool and col must be loaded before any mesh is built, and mats before meshes,
     * because mesh looks up mats by index.
     */
    W3Scene(AssetManager am, String theme, String size) throws IOException, JSONException {
        this.am = am; this.theme = theme; this.size = size; dark = !"snow".equals(theme);
        // The pool is static and read only once; contextLost does not clear it because it holds
        // CPU bytes, not GL objects.
        if (pool == null) pool = direct(read(am, "w3d/pool.bin"));
        JSONArray matU;
        byte[] vs = read(am, "w3d/v_" + theme + "_" + size + ".bin");
        // little-endian JSON length, the JSON, then the colour data
        int jl = ByteBuffer.wrap(vs).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        JSONObject root = new JSONObject(new String(vs, 4, jl, "UTF-8"));
        col = direct(Arrays.copyOfRange(vs, jl + 4, vs.length));
        gpu = root.getJSONObject("gpu"); dyn = root.getJSONObject("dyn");
        kit = root.optJSONObject("kit");
        lights = root.getJSONArray("lights"); BX = (float) root.getDouble("BX"); BZ = (float) root.getDouble("BZ");
        texs = root.getJSONArray("texs"); progIds = gpu.getJSONArray("progs");
        env = envTex(theme);
        matU = root.getJSONArray("mats");
        mats = new Mat[matU.length()];
        // Entry i of gpu "mat" and entry i of root "mats" describe the same material; the count
        // comes from root "mats".
        for (int i = 0; i < mats.length; i++) {
            JSONObject m = gpu.getJSONArray("mat").getJSONObject(i);
            mats[i] = new Mat(prog(m.getInt("p")), m.getJSONObject("u"), matU.getJSONObject(i));
        }
        Gl3.Prog d=null, di=null; JSONArray depths = gpu.getJSONArray("depth");
        // A depth row with inst 1 sets the instanced depth program, any other row sets the plain
        // one; a later row of the same kind replaces an earlier one.
        for (int i=0;i<depths.length();i++){JSONObject m=depths.getJSONObject(i);if(m.getInt("inst")==1)di=prog(m.getInt("p"));else d=prog(m.getInt("p"));}
        // Without an instanced depth program, instanced meshes use the plain one.
        depth=d; depthInst=di!=null?di:d;
        draws = root.getJSONArray("draws");
        // Each draw row becomes a mesh; equal geometry objects are built once thanks to the geo
        // cache.
        for (int i = 0; i < draws.length(); i++) statics.add(mesh(draws.getJSONObject(i)));
        JSONArray inst = root.getJSONArray("inst");
        // Instance rows become meshes as well, marked late when their row carries late 1.
        for (int i = 0; i < inst.length(); i++) { JSONObject row=inst.getJSONObject(i); Mesh m=mesh(row); m.late=row.optInt("late")==1; statics.add(m); }
        JSONObject cv = root.getJSONObject("curves");
        // Curve data is read as little-endian floats from the shared pool.
        path = floats(pool, cv.getJSONArray("path")); river = floats(pool, cv.getJSONArray("river"));
    }
    final float[] path, river;

    /**
     * Never returns null: a program that failed to compile is swapped for the flat colour program.
     */
    Gl3.Prog prog(int i) throws IOException, JSONException {
        Gl3.Prog p = tryProg(i); return p != null ? p : flat();
    }

    /** Replaces the vignette pass's texel read with an FXAA sample, zoomed and shifted. */
    private static String withFxaa(String fs) {
        // The helper goes just before the last main so it is declared before main calls it; if the
        // exact texel read is missing, the shader is returned unchanged.
        int at = fs.lastIndexOf("void main()");
        return at >= 0 && fs.contains(VIGNETTE_READ)
            ? fs.substring(0, at) + FXAA + fs.substring(at).replace(VIGNETTE_READ,
                "vec4 texel = rbFxaa( tDiffuse, (vUv - rbCenter) / (1.0 + rbLift) + rbCenter + rbShift );")
            : fs;
    }

    /** null when the program fails to compile; the failure is cached as well */
    private Gl3.Prog tryProg(int i) throws IOException, JSONException {
        // containsKey is used so that a cached null (a failed compile) returns null at once
        // without compiling again.
        String id = progIds.getString(i);
        if (PROGS.containsKey(id)) return PROGS.get(id);
        JSONObject glsl = new JSONObject(new String(read(am, "w3d/glsl/" + id + ".json"), "UTF-8"));
        String vs = glsl.getString("vs");
        // When the vertex shader has the position line, the rise code is added right after it so
        // it can change transformed before later steps use it.
        int at = vs.indexOf(RISE_AT);
        if (at >= 0) {
            at += RISE_AT.length();
            String risen = vs.substring(0, at) + RISE + vs.substring(at);
            int main = risen.indexOf("void main()");
            // The rise attribute and uniform are declared before main so the added code can read
            // them.
            vs = risen.substring(0, main) + "in vec2 rbRise;\nuniform float uRise;\n" + risen.substring(main);
        }
        String fs = glsl.getString("fs");
        // Only shaders carrying the vignette tag get the FXAA read.
        if (fs.contains(VIGNETTE_TAG)) fs = withFxaa(fs);
        Gl3.Prog p;
        try { p = Gl3.program(vs, fs); }
        catch (RuntimeException e) { Dbg.add("w3d shader failed " + id + ": " + e.getMessage()); p = null; }
        PROGS.put(id, p);
        return p;
    }

    private static final String VIGNETTE_TAG = "Eskil's vignette";
    private static final String VIGNETTE_READ = "vec4 texel = texture2D( tDiffuse, vUv );";
    /**
     * Estimates an edge direction from the luma of four diagonal neighbours, samples along it, and
     * falls back to the two-tap average when the four-tap blend leaves the local luma range.
     */
    private static final String FXAA =
        "uniform highp float rbLift; uniform highp vec2 rbCenter, rbShift;\n"
        + "highp vec4 rbFxaa(sampler2D t, highp vec2 uv) {\n"
        + " highp vec2 px = 1.0 / vec2(textureSize(t, 0)); vec3 L = vec3(.299, .587, .114);\n"
        + " vec4 m = texture(t, uv); vec3 nw = texture(t, uv + vec2(-1., -1.) * px).rgb, ne = texture(t, uv + vec2(1., -1.) * px).rgb;\n"
        + " vec3 sw = texture(t, uv + vec2(-1., 1.) * px).rgb, se = texture(t, uv + vec2(1., 1.) * px).rgb;\n"
        + " float lnw = dot(nw, L), lne = dot(ne, L), lsw = dot(sw, L), lse = dot(se, L), lm = dot(m.rgb, L);\n"
        + " float lo = min(lm, min(min(lnw, lne), min(lsw, lse))), hi = max(lm, max(max(lnw, lne), max(lsw, lse)));\n"
        + " vec2 d = vec2(-((lnw + lne) - (lsw + lse)), (lnw + lsw) - (lne + lse));\n"
        + " float red = max((lnw + lne + lsw + lse) * (.25 / 8.), 1. / 128.), rcp = 1. / (min(abs(d.x), abs(d.y)) + red);\n"
        + " d = clamp(d * rcp, -8., 8.) * px;\n"
        + " vec3 a = .5 * (texture(t, uv + d * (1. / 3. - .5)).rgb + texture(t, uv + d * (2. / 3. - .5)).rgb);\n"
        + " vec3 b = a * .5 + .25 * (texture(t, uv - d * .5).rgb + texture(t, uv + d * .5).rgb);\n"
        + " float lb = dot(b, L); return vec4(lb < lo || lb > hi ? a : b, m.a);\n}\n";
    /**
     * Anchor line in the vertex shader after which the rise code is inserted.
     */
    private static final String RISE_AT = "vec3 transformed = vec3( position );";
    private static final String FLAT_VS =
        "#version 300 es\nin vec3 position;\nin mat4 instanceMatrix;\n"
        + "uniform mat4 modelViewMatrix;\nuniform mat4 projectionMatrix;\n"
        + "void main() { gl_Position = projectionMatrix * modelViewMatrix * instanceMatrix * vec4(position, 1.0); }\n";
    /**
     * Draws every fragment in the material's diffuse colour, fully opaque.
     */
    private static final String FLAT_FS =
        "#version 300 es\nprecision mediump float;\nuniform vec3 diffuse;\nout vec4 outColor;\n"
        + "void main() { outColor = vec4(diffuse, 1.0); }\n";
    /** lowers a vertex until its rise window (rbRise = start, duration) against uRise has passed */
    private static final String RISE =
        "\nif (rbRise.x >= 0.0) { float rk = (uRise - rbRise.x) / rbRise.y; if (rk < 0.0) transformed.y -= 1e5; else if (rk < 1.0) { float q = rk - 1.0; transformed.y -= 1.2 * (1.0 - (1.0 + 2.6 * q * q * q + 1.6 * q * q)); } }\n";
    /** single-colour fallback for programs that fail to compile */
    private static Gl3.Prog flat() {
        // Built on first use and kept until contextLost.
        if (flat != null) return flat;
        return flat = Gl3.program(FLAT_VS, FLAT_FS);
    }

    private Gl3.Tex loadTexture(int i) throws IOException, JSONException {
        JSONObject tdecl = texs.getJSONObject(i);
        String tid = tdecl.getString("id"); boolean repeat = tdecl.optInt("wrap")==1;
        // The wrap mode is part of the key, so one image used with both repeat and clamp gets two
        // textures.
        String tkey = tid + (repeat ? "r" : "c");
        Gl3.Tex done = TEXS.get(tkey); if (done != null) return done;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Keeps straight (non-premultiplied) alpha and the PNG's own pixel size, not one scaled
        // for screen density.
        o.inPremultiplied = false; o.inScaled = false;
        Bitmap png; InputStream is = am.open("w3d/tex/" + tid + ".png");
        try { png = BitmapFactory.decodeStream(is, null, o); }
        finally { is.close(); }
        int w = png.getWidth(), h = png.getHeight();
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        png.copyPixelsToBuffer(rgba); png.recycle();
        // GL textures start at the bottom row: copy the rows in reverse order
        ByteBuffer bot = ByteBuffer.allocateDirect(w * h * 4);
        byte[] row = new byte[w * 4];
        // Rows are copied last to first: for h = 3 the order is rows 2, 1, 0.
        for (int y = h - 1; y >= 0; y--) { ((Buffer) rgba).position(y * w * 4); rgba.get(row); bot.put(row); }
        ((Buffer) bot).position(0);
        // The flipped buffer is rewound to 0 before upload so GL reads it from the start.
        Gl3.Tex t = new Gl3.Tex(Gl3.texture(bot, w, h, repeat)); TEXS.put(tkey, t);
        return t;
    }

    private Gl3.Tex envTex(String th) throws IOException, JSONException {
        // One environment texture per theme, with its width and height taken from gpu "env".
        String key = "env_" + th; Gl3.Tex cached = TEXS.get(key); if (cached != null) return cached;
        JSONObject decl = gpu.getJSONObject("env");
        ByteBuffer rgba = direct(read(am, "w3d/" + key + ".bin"));
        Gl3.Tex t = new Gl3.Tex(Gl3.rawTexture(rgba, decl.getInt("w"), decl.getInt("h")));
        TEXS.put(key, t); return t;
    }

    /** render target by name, created on first use */
    Gl3.Rt rt(String name) { Gl3.Rt rt = rts.get(name); if (rt == null) rts.put(name, rt = new Gl3.Rt()); return rt; }

    /** textures supplied by the frame: the shadow map and the glass scene copy */
    private Gl3.Tex frameTex(String n) {
        // startsWith also catches array forms such as a "[0]" suffix; both textures belong to
        // render targets that rt creates on demand.
        if (n.startsWith("directionalShadowMap")) return rt("shadow").tex;
        if (n.equals("tScene")) return rt("glass").tex;
        return null;
    }

    /** shared frame value by name, replaced by a larger array when too short */
    float[] frameVal(String n, int n0) {
        // An existing array that is long enough is returned as is, so every material reading the
        // name shares it.
        float[] v = frame.get(n); if (v != null && v.length >= n0) return v;
        frame.put(n, v = new float[n0]); return v;
    }

    private Gl3.Tex texOf(Object b) throws IOException, JSONException {
        // Supported forms are a texture index, "env", and "rt" with a target name in "n"; anything
        // else gives null.
        if (!(b instanceof JSONObject)) return null;
        JSONObject o = (JSONObject) b; Object id = o.get("t");
        if (id instanceof Number) return loadTexture(((Number) id).intValue());
        if ("env".equals(id)) return env;
        if ("rt".equals(id)) return rt(o.getString("n")).tex;
        return null;
    }

    /** Flatten a uniform value (number / bool / nested arrays) into out from k; returns the next slot. */
    private static int flatten(Object v, float[] out, int k) throws JSONException {
        // Nested arrays fill slots in order, and values past the end are counted but not stored:
        // [[1,2],[3]] into length 2 gives [1,2] and returns 3.
        if (v instanceof Number)  { if (k < out.length) out[k] = ((Number) v).floatValue(); return k + 1; }
        if (v instanceof Boolean) { if (k < out.length) out[k] = ((Boolean) v) ? 1 : 0; return k + 1; }
        if (v instanceof JSONArray) { JSONArray a = (JSONArray) v;
            for (int j = 0; j < a.length(); j++) k = flatten(a.get(j), out, k); }
        return k;
    }

    /** material for an extra pass; null when its program fails to compile */
    Mat pass(JSONObject m) throws IOException, JSONException {
        // An empty options object gives the defaults: not transparent, not additive, depth write
        // on, side 0, no anim.
        Gl3.Prog p = tryProg(m.getInt("p")); if (p == null) return null;
        return new Mat(p, m.getJSONObject("u"), new JSONObject());
    }

    /**
     * A missing sh gives 0.
     */
    Mesh mesh(JSONObject d) throws JSONException { return new Mesh(geo(d), mats[d.getInt("mat")], d.optInt("sh")); }

    /**
     * Keyed by object identity, so only the same JSONObject instance reuses a Geo; equal but
     * separate objects each get their own GL buffers.
     */
    private final IdentityHashMap<JSONObject, Geo> geos = new IdentityHashMap<>();
    private Geo geo(JSONObject d) throws JSONException {
        Geo g = geos.get(d); if (g != null) return g;
        g = new Geo(); int[] b = new int[1];
        GLES30.glGenVertexArrays(1, b, 0); g.vao = b[0];
        // The VAO stays bound while the attribute and index buffers are set up, so they are
        // recorded into it.
        GLES30.glBindVertexArray(g.vao);
        int nv = d.getInt("nv");
        // Positions are int16 values stored 4 to a vertex, of which 3 are used.
        attrib(Gl3.A_POS, Gl3.floats(dequant(d.getJSONObject("pos"), nv, 3, 4)), 3, GLES30.GL_FLOAT, false, 0);
        JSONArray nor = d.optJSONArray("nor");
        // Normals are 4 signed bytes per vertex, read as 3 normalised components with a 4-byte
        // stride.
        if (nor != null) attrib(Gl3.A_NOR, slice(pool, nor.getInt(0), nv * 4), 3, GLES30.GL_BYTE, true, 4);
        JSONObject uv = d.optJSONObject("uv");
        if (uv != null) attrib(Gl3.A_UV, Gl3.floats(dequant(uv, nv, 2, 2)), 2, GLES30.GL_FLOAT, false, 0);
        JSONArray c = d.optJSONArray("col");
        // Vertex colours come from the scene's col buffer, not the pool, as 4 normalised unsigned
        // bytes.
        if (c != null) attrib(Gl3.A_COL, slice(col, c.getInt(0), nv * 4), 4, GLES30.GL_UNSIGNED_BYTE, true, 0);
        JSONArray rs = d.optJSONArray("rise");
        if (rs != null) {
            // (start, duration) pairs; a negative start never rises
            float[] rv = floats(pool, rs);
            // Only pairs with a non-negative start count toward riseEnd, matching the shader,
            // which ignores them.
            for (int i = 0; i + 1 < rv.length; i += 2) if (rv[i] >= 0) riseEnd = Math.max(riseEnd, rv[i] + rv[i + 1]);
            attrib(Gl3.A_RISE, Gl3.floats(rv), 2, GLES30.GL_FLOAT, false, 0);
        }
        JSONArray mt = d.optJSONArray("mt");
        if (mt != null) {
            // per-instance matrices in attributes 4..7
            g.inst = d.getInt("n");
            Gl3.buffer(GLES30.GL_ARRAY_BUFFER, slice(pool, mt.getInt(0), mt.getInt(1) * 4),
                mt.getInt(1) * 4, GLES30.GL_STATIC_DRAW);
            for (int k = 0; k < 4; k++) { int ll = Gl3.A_INST + k;
                GLES30.glEnableVertexAttribArray(ll);
                // Each matrix column is a vec4 at byte offsets 0, 16, 32 and 48, and a divisor of
                // 1 advances it once per instance.
                GLES30.glVertexAttribPointer(ll, 4, GLES30.GL_FLOAT, false, 64, k * 16);
                GLES30.glVertexAttribDivisor(ll, 1);
            }
            JSONArray ic = d.optJSONArray("ic");
            // Instance colours are 3 floats per instance from the col buffer, also advanced once
            // per instance.
            if (ic != null) { attrib(Gl3.A_ICOL, slice(col, ic.getInt(0), ic.getInt(1) * 4), 3, GLES30.GL_FLOAT, false, 0);
                GLES30.glVertexAttribDivisor(Gl3.A_ICOL, 1); }
        }
        JSONArray idx = d.getJSONArray("idx");
        // idx holds a pool offset and an index count; indices are 4 bytes each when i32 is 1 and 2
        // bytes otherwise.
        boolean wide = d.optInt("i32") == 1; g.count = idx.getInt(1);
        g.itype = wide ? GLES30.GL_UNSIGNED_INT : GLES30.GL_UNSIGNED_SHORT;
        Gl3.buffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, slice(pool, idx.getInt(0), g.count * (wide?4:2)),
            g.count*(wide?4:2), GLES30.GL_STATIC_DRAW);
        // Unbinding keeps later buffer binds from changing this VAO.
        GLES30.glBindVertexArray(0);
        geos.put(d, g);
        return g;
    }

    private static void attrib(int loc, Buffer data, int size, int type, boolean norm, int stride) {
        // Size is capacity * 4 bytes for a FloatBuffer and capacity bytes otherwise; the pointer
        // reads from offset 0 of the buffer bound at that point.
        Gl3.buffer(GLES30.GL_ARRAY_BUFFER, data, data instanceof FloatBuffer ? data.capacity()*4 : data.capacity(), GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(loc);
        GLES30.glVertexAttribPointer(loc, size, type, norm, stride, 0);
    }

    /** int16 dequantisation: x = q[j] + (raw + 32767) * q[s + j], raw read with a stride of [bytes] shorts. */
    private static float[] dequant(JSONObject d, int nv, int s, int bytes) throws JSONException {
        JSONArray df = d.getJSONArray("d"), qq = d.getJSONArray("q");
        // Reads nv * bytes shorts. A raw of -32767 gives q[j] exactly, and a raw of 0 gives q[j] +
        // 32767 * q[s + j].
        ByteBuffer raw = slice(pool, df.getInt(0), nv * bytes * 2).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[nv * s];
        for (int i = 0; i < nv; i++)
            for (int j = 0; j < s; j++)
                out[i * s + j] = (float) (qq.getDouble(j) + (raw.getShort((i * bytes + j) * 2) + 32767) * qq.getDouble(s + j));
        return out;
    }

    /** little-endian floats at byte offset v[0], v[1] of them */
    static float[] floats(ByteBuffer ch, JSONArray v) throws JSONException {
        // v = [offset, 3] reads 12 bytes as three floats.
        FloatBuffer f = slice(ch, v.getInt(0), v.getInt(1) * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        float[] out = new float[v.getInt(1)];
        f.get(out);
        return out;
    }

    private static ByteBuffer slice(ByteBuffer c, int start, int len) {
        // duplicate leaves the shared buffer's position and limit untouched; callers that parse
        // set little-endian themselves.
        ByteBuffer d = c.duplicate();
        ((Buffer) d).position(start).limit(start + len);
        return d.slice().order(ByteOrder.nativeOrder());
    }

    /**
     * The diagonal entries 0, 5, 10 and 15 are set in column-major order.
     */
    static float[] identity() { float[] m = new float[16]; m[0]=m[5]=m[10]=m[15]=1; return m; }

    static float[] floatArray(JSONArray a) throws JSONException {
        float[] f = new float[a.length()];
        // JSON numbers are narrowed from double to float.
        for (int i = 0; i < f.length; i++) f[i] = (float) a.getDouble(i);
        return f;
    }

    private static ByteBuffer pool;
    private static ByteBuffer direct(byte[] a) {
        // Position is reset to 0 after the copy so GL and slice see the whole buffer.
        ByteBuffer b = ByteBuffer.allocateDirect(a.length).order(ByteOrder.nativeOrder());
        ((Buffer) b.put(a)).position(0); return b;
    }
    private static byte[] read(AssetManager am, String path) throws IOException {
        InputStream in = am.open(path);
        try {
            // available() only sizes the first allocation; the loop reads until the stream returns
            // no more bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, in.available()));
            byte[] chunk = new byte[65536]; int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }


}
