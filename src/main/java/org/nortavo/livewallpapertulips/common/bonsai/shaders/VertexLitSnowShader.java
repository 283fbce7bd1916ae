/*
 * Sets up the GLSL sources and uniform lookups for a vertex-lit shader that lays snow over a base
 * texture. The vertex stage shades each vertex from the light direction in view space, blending
 * ambient toward diffuse. It also derives a snow weight from how far the object-space normal
 * points along +z. The fragment stage mixes the base and snow textures by that weight, perturbed
 * by the snow texture, and adds sparkle. After the program is built, fillUniformsAttributes stores
 * the locations of the two snow uniforms, which the getters expose.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class VertexLitSnowShader extends VertexLitShader
{
   /**
    * Location of the vec2 uniform that multiplies the first texture coordinate set, so the snow
    * texture tiles independently of the base texture.
    */
   protected int snowScale;
   public int getSnowScale() { return snowScale; }

   protected int snowMap;
   public int getSnowMap() { return snowMap; }

   public VertexLitSnowShader()
   {
      super();
   }

   public VertexLitSnowShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment)
   {
      super(preprocessingVertex, preprocessingFragment);
   }

   @Override
   protected void fillCode()
   {
      // Snow weight is clamp((4·normal.z)^3): normal.z 0.25 or more gives 1, 0.125 gives 0.125,
      // and zero or negative z gives 0, so only upward-facing faces collect snow.
      vertexShaderCode =
         "// vertex-lit for trunk\n" +
         "// ambient = RGBA 206, 206, 205, 255\n" +
         "// diffuse = RGBA 105, 125, 152, 255\n" +
         "// lightDir - normalized light direction\n" +
         "// lightDir = 0.57735, -0.57735, -0.57735, 0.0\n\n" +
         "uniform vec4 lightDir;\n" +
         "uniform mat4 view_matrix;\n" +
         "uniform mat4 view_proj_matrix;\n" +
         "uniform vec4 diffuse;\n" +
         "uniform vec4 ambient;\n" +
         "uniform float diffuseCoef;\n" +
         "uniform float diffuseExponent;\n" +
         "uniform vec2 snowScale;\n\n" +
         "varying vec2 vTexCoord;\n" +
         "varying vec2 vTexCoordSnow;\n" +
         "varying vec4 vDiffuseColor;\n" +
         "varying float vSnowAmount;\n" +
         "varying vec3 vViewVec;\r\n" +
            "varying vec3 vObjPos;\r\n\n" +
         "attribute vec2 rm_TexCoord0;\n" +
         "attribute vec4 rm_Vertex;\n" +
         "attribute vec3 rm_Normal;\n" +
         "/*UNIFORMS*/\n\n" +
         "void main(void)\n" +
         "{\n" +
         "   gl_Position = view_proj_matrix * rm_Vertex;\n\n" +
         "   vec3 vLightVec = (view_matrix * lightDir).xyz;\n" +
         "   vec3 vNormal = normalize( view_matrix * vec4(rm_Normal, 0.0)).xyz;\n" +
         "   float d = pow(max(0.0, dot(normalize(vNormal), normalize(vLightVec))), diffuseExponent);\n" +
         "   vDiffuseColor = mix(ambient, diffuse, d * diffuseCoef);\n" +
         "   vSnowAmount = clamp(pow(max(0.0, rm_Normal.z * 4.0), 3.0), 0.0, 1.0);\n" +
         "   vViewVec = (view_matrix * rm_Vertex).xyz;\r\n\n" +
         "   vTexCoord = vec2(rm_TexCoord0);\n" +
         "   vTexCoordSnow = vec2(rm_TexCoord0) * snowScale;" +
            "   vObjPos = rm_Vertex.xyz;\r\n" +
         "   /*POST_VERTEX*/;\n" +
         "}\n";

      // randomTransition = (r·1.5 − 0.5)^14 stays tiny except near r = 1 (r 1.0 gives 1, r 0.8
      // about 0.007), so only bright snow texels push the smoothstep(0.3, 0.55) edge outward. For
      // glitter, fp·(1 − fp) is near zero only when each component of fp is near 0 or 1, and
      // glittering is nonzero only while their sum is below 1/15.
      fragmentShaderCode =
         "precision mediump float;\n" +
         "uniform sampler2D baseMap;\n" +
         "uniform sampler2D snowMap;\n" +
         "varying vec2 vTexCoord;\n" +
         "varying vec4 vDiffuseColor;\n" +
         "varying float vSnowAmount;\n" +
         "varying vec3 vViewVec;\n" +
            "varying vec3 vObjPos;\n" +
         "varying vec2 vTexCoordSnow;\n" +
         "/*UNIFORMS*/\n" +
         "void main(void)\n" +
         "{\n" +
         "    vec4 colorDiffuse = texture2D(baseMap, vTexCoord);\n" +
         "    vec4 colorSnow = texture2D(snowMap, vTexCoordSnow);\n" +
         "    //float noisy = texture2D(snowMap, vTexCoordSnow * 1.0).x;\n" +
         "    float noisy = colorSnow.x;\n" +
         "    vec3 fp = vec3(fract(0.7 * vObjPos + 2.0 * noisy + 0.03 * vViewVec));\n" +
         "    fp *= (1.0 - fp);\n" +
         "    float glittering = clamp(1.0 - 15.0 * (fp.x + fp.y + fp.z), 0.0, 1.0);\n" +
         "    float randomTransition = pow(colorSnow.r * 1.5 - 0.5, 14.0);\n" +
         "    float snowAmount = smoothstep(0.3, 0.55, vSnowAmount + randomTransition);\n" +
         "    gl_FragColor = vDiffuseColor * mix(colorDiffuse, colorSnow, snowAmount) + 0.5 * glittering * snowAmount;\n" +
         "    /*POST_FRAGMENT*/;\n" +
         "}\n";
   }

   /**
    * The base class lookups run first. Each name passed to getUniform must match a uniform
    * declared in the GLSL strings above.
    */
   protected void fillUniformsAttributes()
   {
      super.fillUniformsAttributes();

      snowScale = getUniform("snowScale");
      snowMap = getUniform("snowMap");
   }
}
