// Dissolve transition: the second frame appears in random grains.
void main(){
float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;
vec2 uv=hlf_texcoord;
float n=fract(sin(dot(floor(uv*hl_target_size/2.0),vec2(12.9898,78.233)))*43758.5453);
gl_FragColor=n<t?texture2D(hl_images[1],uv):texture2D(hl_images[0],uv);
}
