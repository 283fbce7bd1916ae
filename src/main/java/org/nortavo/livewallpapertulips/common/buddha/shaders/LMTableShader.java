/*
 * Draws a surface whose texture is darkened by a lightmap. The vertex stage multiplies the first
 * UV set by diffuseScale to tile the texture. The second UV set passes unchanged to the lightmap
 * lookup. The fragment stage scales the texture colour by the lightmap's red times green channels
 * and takes alpha from green. fillUniformsAttributes stores the attribute and uniform locations
 * that the getters hand to the drawing code.
 */
package org.nortavo.livewallpapertulips.common.buddha.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LMTableShader extends BaseShader
{
   private int view_proj_matrix;
   public int getView_proj_matrix() { return view_proj_matrix; }

   private int rm_Vertex;
   public int getRm_Vertex() { return rm_Vertex; }

   private int rm_TexCoord0;
   public int getRm_TexCoord0() { return rm_TexCoord0; }

   private int rm_TexCoord1;
   public int getRm_TexCoord1() { return rm_TexCoord1; }

   private int sTexture;
   public int getsTexture() { return sTexture; }

   private int sLM;
   public int getsLM() { return sLM; }

   private int diffuseScale;
   public int getDiffuseScale() { return diffuseScale; }

   public LMTableShader()
   {
      super();
   }

   public LMTableShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment)
   {
      super(preprocessingVertex, preprocessingFragment);
   }

   @Override
   protected void fillCode()
   {
      vertexShaderCode =
         "uniform mat4 view_proj_matrix;\n" +
         "attribute vec4 rm_Vertex;\n" +
         "attribute vec2 rm_TexCoord0;\n" +
         "attribute vec2 rm_TexCoord1;\n" +
         "varying vec2 vTextureCoord;\n" +
         "varying vec2 vTextureCoordLM;\n" +
         "uniform float diffuseScale;\n\n" +
         "void main() {\n" +
         "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
         "  vTextureCoord = rm_TexCoord0 * diffuseScale;\n" +
         "  vTextureCoordLM = rm_TexCoord1;\n" +
         "}";

      // Example: a lightmap texel with r 0.5 and g 0.8 scales the texture colour by 0.4 and sets
      // alpha to 0.8, replacing the texture's own alpha.
      fragmentShaderCode =
         "precision mediump float;\n" +
         "varying vec2 vTextureCoord;\n" +
         "varying vec2 vTextureCoordLM;\n" +
         "uniform sampler2D sTexture;\n" +
         "uniform sampler2D sLM;\n" +
         "/*UNIFORMS*/\n\n" +
         "void main() {\n" +
         "  vec4 lmColor = texture2D(sLM, vTextureCoordLM);\n" +
         "  gl_FragColor = texture2D(sTexture, vTextureCoord) * lmColor.r * lmColor.g;\n" +
         "  gl_FragColor.a = lmColor.g;\n" +
         "  /*POST_FRAGMENT*/;\n" +
         "}";
   }

   /**
    * Locations are looked up by the exact identifiers in the GLSL strings, so renaming a uniform
    * or attribute there means renaming it here as well.
    */
   protected void fillUniformsAttributes()
   {
      super.fillUniformsAttributes();

      view_proj_matrix = getUniform("view_proj_matrix");
      rm_Vertex = getAttrib("rm_Vertex");
      rm_TexCoord0 = getAttrib("rm_TexCoord0");
      rm_TexCoord1 = getAttrib("rm_TexCoord1");
      sTexture = getUniform("sTexture");
      sLM = getUniform("sLM");
      diffuseScale = getUniform("diffuseScale");
   }
}
