// Sahara: sandy, faded warm tone.
void main(){
vec4 c=texture2D(hl_images[0],hlf_texcoord);
float l=dot(c.rgb,vec3(0.299,0.587,0.114));
gl_FragColor=vec4(clamp(mix(c.rgb,vec3(l)*vec3(1.1,0.95,0.75),0.5),0.0,1.0),c.a);
}
