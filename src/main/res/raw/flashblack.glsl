// Dip to black: fades to black, then from black to the second frame.
void main(){
float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;
vec2 uv=hlf_texcoord;
vec4 c=t<0.5?texture2D(hl_images[0],uv):texture2D(hl_images[1],uv);
gl_FragColor=mix(c,vec4(0.0,0.0,0.0,1.0),1.0-abs(t*2.0-1.0));
}
