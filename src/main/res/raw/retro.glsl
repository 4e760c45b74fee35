// Retro: teal shadows, cream highlights.
void main(){
vec4 c=texture2D(hl_images[0],hlf_texcoord);
gl_FragColor=vec4(mix(vec3(0.0,0.12,0.16),vec3(1.0,0.94,0.82),c.rgb),c.a);
}
