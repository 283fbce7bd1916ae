/*
 * Shades a surface by looking up a sphere-map texture with a view-space normal. A normal-map texel
 * perturbs that normal. A second texture, read through the second UV set, adjusts the result. Its
 * green channel sets a per-pixel gamma and its blue channel darkens the colour. Alpha is left to
 * the sphere map. As in the other shaders, fillCode supplies the sources and
 * fillUniformsAttributes stores every location for the getters.
 */
package org.nortavo.livewallpapertulips.common.buddha.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class SphericalMapLMShader extends BaseShader
{
   private int view_proj_matrix;
   public int getView_proj_matrix() { return view_proj_matrix; }

   private int view_matrix;
   public int getView_matrix() { return view_matrix; }

   private int rm_Vertex;
   public int getRm_Vertex() { return rm_Vertex; }

   private int rm_TexCoord0;
   public int getRm_TexCoord0() { return rm_TexCoord0; }

   private int rm_TexCoord1;
   public int getRm_TexCoord1() { return rm_TexCoord1; }

   private int rm_Normal;
   public int getRm_Normal() { return rm_Normal; }

   private int normalMap;
   public int getNormalMap() { return normalMap; }

   private int sphereMap;
   public int getSphereMap() { return sphereMap; }

   private int aoMap;
   public int getAoMap() { return aoMap; }

   public SphericalMapLMShader()
   {
      super();
   }

   public SphericalMapLMShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment)
   {
      super(preprocessingVertex, preprocessingFragment);
   }

   @Override
   protected void fillCode()
   {
      // The normal is transformed with w = 0 so the view matrix's translation drops out. It is not
      // normalized here; the fragment stage normalizes after adding the normal-map offset.
      vertexShaderCode =
         "precision highp float;\r\n" +
         "uniform mat4 view_proj_matrix;\r\n" +
         "uniform mat4 view_matrix;\r\n\r\n" +
         "attribute vec4 rm_Vertex;\r\n" +
         "attribute vec2 rm_TexCoord0;\r\n" +
         "attribute vec2 rm_TexCoord1;\r\n" +
         "attribute vec3 rm_Normal;\r\n\r\n" +
         "varying vec3 vNormal;\r\n" +
         "varying vec2 vTexCoord0;\r\n" +
         "varying vec2 vTexCoord1;\r\n\r\n" +
         "void main( void )\r\n" +
         "{\r\n" +
         "   gl_Position = view_proj_matrix * rm_Vertex;\r\n\r\n" +
         "   vTexCoord0 = vec2(rm_TexCoord0);\r\n" +
         "   vTexCoord1 = vec2(rm_TexCoord1);\r\n\r\n" +
         "   vNormal = (view_matrix * vec4(rm_Normal, 0.0)).xyz;\r\n" +
         "}";

      // normColor·2 − 1 maps texels from 0..1 to −1..1. The sum with vNormal is normalized and
      // then halved, so vNormal2.x and .y fall in −0.5..0.5 before the sphere-map lookup. The
      // colour is raised to 1/(aoColor.g + 0.01): g 1.0 gives an exponent near 0.99, leaving it
      // almost unchanged, while g 0.5 gives about 1.96, darkening it. Alpha uses 1/1.01. The rgb
      // is then multiplied by aoColor.b.
      fragmentShaderCode =
         "precision highp float;\r\n" +
         "uniform sampler2D normalMap;\r\n" +
         "uniform sampler2D sphereMap;\r\n" +
         "uniform sampler2D aoMap;\r\n" +
         "varying vec2 vTexCoord0;\r\n" +
         "varying vec2 vTexCoord1;\r\n" +
         "varying vec3 vNormal;\r\n" +
         "const vec4 SMALL_VALUE = vec4(0.01, 0.01, 0.01, 0.01);\r\n" +
         "const vec4 VEC4_ONE = vec4(1.0, 1.0, 1.0, 1.0);\r\n\r\n" +
         "/*UNIFORMS*/\n" +
         "void main()\r\n" +
         "{\r\n" +
         "   vec3 normColor = texture2D(normalMap,vTexCoord0).rgb;\r\n" +
         "   vec4 aoColor = texture2D(aoMap,vTexCoord1);\r\n" +
         "   vec3 norm = normColor * 2.0 - 1.0;\r\n" +
         "   \r\n" +
         "   vec3 vNormal2 = normalize(\r\n" +
         "      vNormal\r\n" +
         "      + norm\r\n" +
         "   ) * 0.5\r\n" +
         "   ;\r\n\r\n" +
         "   vec4 sphereColor = texture2D(sphereMap,\r\n" +
         "      vec2(vNormal2.x, vNormal2.y));\r\n" +
         "   sphereColor = pow(sphereColor, VEC4_ONE / (vec4(aoColor.g, aoColor.g, aoColor.g, 1.0) + SMALL_VALUE));\r\n" +
         "   sphereColor *= vec4(aoColor.b, aoColor.b, aoColor.b, 1.0);\r\n" +
         "     \r\n" +
         "   gl_FragColor = sphereColor;// * normColor.b;\r\n" +
         "  /*POST_FRAGMENT*/;\n" +
         "}";
   }

   /**
    * The base class lookups run first, then each name here must match a declaration in the GLSL
    * strings.
    */
   protected void fillUniformsAttributes()
   {
      super.fillUniformsAttributes();

      view_proj_matrix = getUniform("view_proj_matrix");
      view_matrix = getUniform("view_matrix");
      rm_Vertex = getAttrib("rm_Vertex");
      rm_TexCoord0 = getAttrib("rm_TexCoord0");
      rm_TexCoord1 = getAttrib("rm_TexCoord1");
      rm_Normal = getAttrib("rm_Normal");
      normalMap = getUniform("normalMap");
      sphereMap = getUniform("sphereMap");
      aoMap = getUniform("aoMap");
   }
}
