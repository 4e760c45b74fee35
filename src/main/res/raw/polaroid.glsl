// Polaroid: faded colours with lifted blacks.
void main(){
vec4 c=texture2D(hl_images[0],hlf_texcoord);
gl_FragColor=vec4(c.rgb*0.82+vec3(0.12,0.1,0.06),c.a);
}
