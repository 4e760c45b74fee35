// Georgia: warm, glowing tone.
void main(){
vec4 c=texture2D(hl_images[0],hlf_texcoord);
gl_FragColor=vec4(clamp(c.rgb*vec3(1.12,1.02,0.86)+0.05,0.0,1.0),c.a);
}
